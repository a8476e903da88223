/*
 * Copies files from the APK's assets into MainActivity.workingdir, unpacking any .zip there and
 * deleting the copied archive. DoCopy either copies one named asset file or each eligible entry
 * directly under an asset folder, and it returns false only when an unzip fails.
 */
package com.zalvovan.sknightsgb;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {
    private ContextWrapper  ctx;
    private AssetManager    assetManager;
    private String          path;
    private boolean         isFile = false;

    public AssetCopier(ContextWrapper ctx, String path,boolean isFile) {
        this.ctx = ctx;
        this.path = path;
        assetManager = this.ctx.getAssets();
        this.isFile = isFile;
    }


    public boolean DoCopy() {
        if ( isFile ) return CopyAndDecompressFile(this.path);
        else return CopyAssets(this.path);
    }

	/**
	 * Only the immediate entries of path are taken, skipping the named folders, defaultProfile.pro
	 * and empty or dot entries; the first failed copy stops the loop with false, while a failed
	 * listing copies nothing and returns true.
	 */
	public boolean CopyAssets(String path) {
		String[] assets = null;
		try {
			assets = assetManager.list(path);
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
		if (assets != null) {
			for (int i = 0; i < assets.length; ++i) {
				if ((!assets[i].equals("sounds")) && (!assets[i].equals("images")) && (!assets[i].equals("webkit")) && (!assets[i].equals("fonts")) && (!assets[i].equals("kioskmode"))
						&& (!assets[i].equals("defaultProfile.pro")) && assets[i].length() != 0 && !assets[i].equals(".") && !assets[i].equals("..") && !assets[i].equals("./") && !assets[i].equals("../")) {
						// An empty path means the asset root, so no slash is added: "a.zip" stays
						// "a.zip", while path "data" gives "data/a.zip".
						String subPath = (path.length()!=0 ? path + "/" :"") + assets[i];
						if ( !CopyAndDecompressFile(subPath) ) return false;
				}
			}
		}
		return true;
	}


    public boolean CopyAndDecompressFile(String path) {
        try {
            String destinationPath = MainActivity.workingdir + "/" + path;
            try (InputStream in = assetManager.open(path); OutputStream out = new FileOutputStream(destinationPath)) {
                copyFile(in, out);
                out.flush();
            }

            // The extension check ignores case, so "pack.ZIP" yields "zip"; with no dot,
            // lastIndexOf is -1 and the whole lowercased path is compared.
            String ext = path.substring(path.lastIndexOf(".")+1, path.length()).toLowerCase();
            if ( ext.equals("zip") ) {
                // The archive is deleted even when unzip fails; only the failure result is passed
                // back.
                boolean ok = new Decompress(destinationPath,MainActivity.workingdir + "/").unzip();
                File f = new File(destinationPath);
                f.delete();
                if ( !ok ) return false;
            }
        }
        catch (Exception e) {
            // Any copy or I/O exception is logged and still counts as success.
            Log.e("tag", e.getMessage());
        }
        return true;
    }

    public void copyFile(InputStream in, OutputStream out) throws IOException {
        // 300 KB buffer (307200 bytes); each pass writes only the count read, so a short final
        // read is copied exactly.
        byte[] buffer = new byte[1024*300];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write( buffer, 0, read );
        }
    }
}
