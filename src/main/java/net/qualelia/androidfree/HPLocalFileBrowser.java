/*
 * A file browser over the shared local file system whose upload action sends the selected files
 * into shadow's current directory, grouped in one compound operation.
 */
package net.qualelia.androidfree;

import android.widget.Toast;

import java.util.Collection;

import net.qualelia.androidfree.sharelib.HPFile;
import net.qualelia.androidfree.sharelib.IHPCachingFileSystem;

public class HPLocalFileBrowser extends HPFileBrowser {

	@Override
	protected IHPCachingFileSystem initHPBrowser() {

		return HPSharedData.getInstance().getLocalFS();
	}

	protected void uploadFile(HPFile fileToUpload) {
		compoundOp.add(shadow.uploadFile(fileToUpload,
			new HPFile(shadow.getCurrentDirectory(), fileToUpload.getName()),
			true, compoundOp, null));
	}

	@Override
	protected boolean uploadFiles(Collection<HPFile> selectedItems) {
		// When shadow is not set, only a toast is shown and nothing is uploaded.
		if (shadow == null) {
			Toast.makeText(this, getString(R.string.toast_file_paste),
				Toast.LENGTH_SHORT).show();
		}
		else {
			beginCompoundOp(R.string.compoundop_upload);

			for (HPFile f : selectedItems) {
				// Directories are skipped; only plain files are queued.
				if (!f.isDirectory()) {
					uploadFile(f);
				}
			}

			commitCompoundOp();
		}

		// Returns false on both paths.
		return false;
	}
}
