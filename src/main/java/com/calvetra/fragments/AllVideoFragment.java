/*
 * Sets up the media list for videos of every type by giving it the all-videos title and a null
 * type.
 */
package com.calvetra.fragments;

import com.calvetra.R;

public class AllVideoFragment extends MediaFragment {

  @Override
  protected int getTitle() {
    return R.string.all_videos;
  }

  @Override
  protected String getType() {
    return null; // all
  }
}
