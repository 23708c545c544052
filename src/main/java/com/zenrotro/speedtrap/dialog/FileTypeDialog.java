package com.zenrotro.speedtrap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.speedtrap.R;

import java.util.Locale;

/**
 * Lets the user pick the file type to import into a category row; the choice is passed to the
 * hosting activity, which must implement FileTypeListener.
 */
public class FileTypeDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public interface FileTypeListener {
		public void onFileTypeSelected(String filetype, int position);
	};
	
	public static FileTypeDialog newInstance(int position) {
		FileTypeDialog dialog = new FileTypeDialog();

		Bundle args = new Bundle();
		// The row position is kept in the arguments so it survives fragment recreation; onClick reads
		// it back under the same key.
		args.putInt("parentId", position);
		dialog.setArguments(args);

		return dialog;
	}

	public FileTypeDialog() { }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(R.string.file_type);
		dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		dlg.setItems(R.array.file_type_array, this);
		return dlg.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		FileTypeListener listener;

		try {
			// An activity that does not implement the listener makes the selection a silent no-op.
			listener = (FileTypeListener) getActivity();
		}
		catch(ClassCastException ex) { return; }

		String[] types = getResources().getStringArray(R.array.file_type_array);
		// Only the first word of the chosen label is passed, lower-cased with a fixed locale, so
		// "GPX File" gives "gpx" on any device language.
		listener.onFileTypeSelected(types[which].toLowerCase(Locale.ENGLISH).split(" ")[0], getArguments().getInt("parentId"));
	}

}
