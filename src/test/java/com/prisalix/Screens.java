/*
 * Lists the activity classes that the parameterized job tests run over and turns them into runner
 * parameters. Each test class calls parameters() from its @Parameters method, which gives one test
 * instance per screen. The constants index the track arrays that every listed screen shares in
 * layout.
 */
package com.prisalix;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The screens the job tests run over: a screen joins every job test by being added here. Every
 * screen's track arrays start with two asset tracks, a remote file and a live stream.
 */
final class Screens {
    /**
     * Positions in each screen's track arrays. Index 0 is the first of the two asset tracks, 2 is
     * the remote file and 3 is the live stream.
     */
    static final int ASSET = 0, REMOTE = 2, STREAM = 3;

    /**
     * The order of this list is the order in which the parameterized runs appear.
     */
    static final List<Class<? extends Activity>> ALL = Arrays.asList(
            Audio548929.class, Audio548935.class, Audio548943.class, Audio548951.class, Audio548963.class,
            Audio548971.class, Audio548976.class, Audio548980.class, Audio548984.class, Audio548986.class,
            Audio548988.class, Audio548989.class, Audio548990.class, Audio548992.class, Audio548994.class,
            Audio548996.class, Audio549000.class, Audio549005.class, Audio549007.class, Audio549010.class,
            Audio549013.class, Audio549016.class, Audio549023.class, Audio549025.class, Audio549026.class,
            AudioplayerActivity.class, Audioplayer_1613031576_9ba2ee3238.class, Audioplayer_1613031718_b8b1bd4e1c.class,
            Audioplayer_1613031797_dc46fbe40a.class, Audioplayer_1613031894_e09a0c27f9.class,
            Audioplayer_1613031977_84c417cb54.class, Audioplayer_1613032073_23b242ce77.class,
            Audioplayer_1613032181_19e2f5e8b2.class, Audioplayer_1613032262_58d398290d.class,
            Audioplayer_1613032336_77b9260aa7.class, Audioplayer_1613032401_686eeb8a21.class,
            Audioplayer_1613032485_f52d183cff.class, Audioplayer_1613032577_2c316f3e67.class,
            Audioplayer_1613032700_f47ba69eec.class, Audioplayer_1613032874_a024a5f28e.class,
            Audioplayer_1613032945_45d80a3da8.class, Audioplayer_1613033040_2245ea23ac.class,
            Audioplayer_1613033109_0456d4006d.class, Audioplayer_1613033177_dcf7ab538e.class,
            Audioplayer_1613033510_7845104a57.class, Audioplayer_1613033579_b000999ddf.class);

    /** The parameters of a ParameterizedRobolectricTestRunner test over ALL. */
    static Collection<Object[]> parameters() {
        // Each class is wrapped in a one-element array because the test constructors take a single
        // Class argument.
        List<Object[]> parameters = new ArrayList<>();
        for (Class<? extends Activity> screen : ALL) {
            parameters.add(new Object[]{screen});
        }
        return parameters;
    }
}
