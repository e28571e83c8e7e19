/*
 * Callback that receives a clicked row's view and its adapter position.
 */
package xyz.bratedor.mp3recorder.interfaces;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
