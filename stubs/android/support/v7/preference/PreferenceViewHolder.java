/*
 * Stand-in for the support library's android.support.v7.preference.PreferenceViewHolder, which no
 * reachable registry serves: the view holder of one preference row. Called members only.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
