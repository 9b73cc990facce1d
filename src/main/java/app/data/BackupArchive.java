/*
 * Packs named files and folder trees from one base folder into a stored (uncompressed) zip with a
 * generated info.dat timestamp file, and unpacks such a zip from a content Uri into a folder.
 * createBackup writes info.dat into the base folder, passes each listed item through addToZip
 * (which recurses into folders), adds info.dat last and then deletes it. extractZip walks the
 * entries in order and resolves every file target through resolveEntry, which throws when the
 * canonical path leaves the output folder. That ends extraction with a false result.
 */
package app.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupArchive {
	/**
	 * With this mode extractZip skips every entry except one named exactly "info.dat", and the
	 * loop ends once that file is written.
	 */
	public static int MODE_INFO_ONLY 				= 	1;
	/**
	 * Only in this mode are directory entries created with mkdir instead of going through the file
	 * branch.
	 */
	public static int MODE_DIRS_AS_FOLDERS 			= 	2;
	
	/**
	 * Entry names join the parent names with "/", e.g. prefix "" and folder "media" holding
	 * "a.jpg" gives the entry "media/a.jpg". An IOException is only logged, so the caller gets no
	 * signal.
	 */
	public static  void addToZip(ZipOutputStream zos, File sourcePath, String prefixString) {
		try{
			if(sourcePath == null || !sourcePath.exists())
				return;
			
			String prefixPlusName = sourcePath.getName();
			// A null or empty prefix keeps the item at the top level of the archive.
			if(prefixString != null && !prefixString.isEmpty())
				prefixPlusName = prefixString + "/" + sourcePath.getName();
			if(!sourcePath.isDirectory()){
				byte[] data = new byte[1024];
			    int byteCount;
				FileInputStream is = new FileInputStream(sourcePath);
				ZipEntry entry = new ZipEntry(prefixPlusName);
			    zos.putNextEntry(entry);
			    while ((byteCount = is.read(data)) > 0)
			        zos.write(data, 0, byteCount);
			    zos.closeEntry();
			    is.close();
				return;
			}
			File[] files = sourcePath.listFiles();
			for(File file : files){
				addToZip(zos, file, prefixPlusName);
			}
		}catch (IOException e) { Log.e("", e.getMessage()); }
	}
	
	 public static boolean extractZip(Context context, Uri contentUri, String outputPath, int mode) {
		    // One 16 KB buffer is reused for every entry.
		    int BUFFER = 16384;
		    byte data[] = new byte[BUFFER];
		    try {
		    	File directory = new File(outputPath);
		    	if(!directory.exists())
		    		directory.mkdirs();
		    	InputStream inputStream = context.getContentResolver().openInputStream(contentUri);
		    	ZipInputStream zin = new ZipInputStream(inputStream);
		    	ZipEntry zipEntry = zin.getNextEntry();
		    	String fileName = "";
		    	String absolutePath = "";
		    	while (zipEntry != null) {
		    		if(mode == MODE_DIRS_AS_FOLDERS && zipEntry.isDirectory()){
		    			File outputFile = resolveEntry(outputPath, zipEntry.getName());
		    			outputFile.mkdir();
		    		}else{
		    			fileName = zipEntry.getName();
		    			if(mode == MODE_INFO_ONLY && !fileName.equals("info.dat")){
		    				zipEntry = zin.getNextEntry();
		    				continue;
		    			}
		    			// resolveEntry throws for names like "../x", and the outer catch then
		    			// returns false with earlier entries already written.
		    			absolutePath = resolveEntry(outputPath, fileName).getCanonicalPath();
		    			// Splits the canonical path at its last "/", e.g. /out/sub/a.txt into
		    			// folder /out/sub and name a.txt, so parent folders exist before the file
		    			// is created.
		    			fileName = absolutePath.substring(absolutePath.lastIndexOf("/") + 1);    			
		    			absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf("/"));
		    			new File(absolutePath).mkdirs();
		    			File newFile = new File(absolutePath,fileName);
		    			newFile.createNewFile();
		    			FileOutputStream fout = new FileOutputStream(newFile);
		    			int size;
		    			// ZipInputStream.read stops at the end of the current entry, so this
		    			// copies exactly one entry.
		    			while ((size = zin.read(data)) > 0){
		    				fout.write(data, 0, size);
		    			}
		    			fout.close();
		    		}
		    		zipEntry = zin.getNextEntry();
		    		if(mode == MODE_INFO_ONLY && fileName.equals("info.dat")){
		    			try {
		    				BufferedReader reader = new BufferedReader(new FileReader(new File(outputPath + File.separator + fileName)));
		    				while (reader.readLine() != null) { }
		    				reader.close();
		    				break;
		    			} catch (IOException e) {
		    				break;
		    			}
		    		}
		    	}
		    } catch (Exception e) {
		      e.printStackTrace();
		      return false;
		    }
		    return true;
	 }

	 private static File resolveEntry(String outputPath, String entryName) throws IOException {
		    // The separator is appended to the prefix, so a sibling such as /out2/x does not pass
		    // as inside /out. A path equal to base is allowed.
		    String base = new File(outputPath + File.separator).getCanonicalPath();
		    File target = new File(outputPath + File.separator + entryName);
		    String path = target.getCanonicalPath();
		    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		    if (!path.equals(base) && !path.startsWith(prefix))
		    	throw new IOException("Entry is outside of the target dir: " + entryName);
		    return target;
	 }
	 
	
	 public static  boolean createBackup(String fileFullPath, String outputZipFile, String[] toCompress){
			FileOutputStream infoFos = null;
			FileOutputStream fos = null;
			ZipOutputStream zos = null;
			try{
				Date date = new Date();	
				String infoFileStr = "";
				// Runs once and writes a single line: four-digit year, two-digit month and day, a
				// dash, then hour and minute.
				for(int i = 0; i < 1 ; i++)
					infoFileStr += String.format("%tY%tm%td-%tH%tM",date,date,date,date,date) + "\n";
		    	infoFos = new FileOutputStream(fileFullPath + File.separator + "info.dat");
		    	byte[] data = infoFileStr.getBytes();
		    	infoFos.write(data);
		    	infoFos.flush();
		    	infoFos.close();
		    	fos = new FileOutputStream(fileFullPath + File.separator + outputZipFile);
		        zos = new ZipOutputStream(fos);
		        // Level 0 stores entries without compression.
		        zos.setLevel(0);
		        for(String file : toCompress){
		        	addToZip(zos, new File(fileFullPath + File.separator + file), "");
		        }
		        ///Add and delete info.dat file
		        File file = new File(fileFullPath + File.separator + "info.dat");
		        addToZip(zos, file, "");
		        file.delete();
	            zos.flush();
	            zos.close(); 
	            fos.flush();
	            fos.close();
			}catch (Exception e) {
				Log.e("", String.valueOf(e.getMessage()));
				return false;
			} finally {
				closeQuietly(zos);
				closeQuietly(fos);
				closeQuietly(infoFos);
			}
			return true;
	}

	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) { Log.e("", String.valueOf(e.getMessage())); }
	}

}
