package com.calvetra.dialogs;

/**
 * Has no members of its own. All behaviour comes from CalvetraDialogFragment.
 */
public class RadioDialogFragment extends CalvetraDialogFragment {
}
