/*
 * Extracts a zip archive into a folder. unzip walks the entries in order, creating folders as
 * needed and handing each file entry to writeEntry. writeEntry copies the bytes of the current
 * entry until that entry ends. unzip returns true only when every entry was handled without an
 * exception.
 */
package com.garrotor.amreader.network;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
	private void writeEntry(ZipInputStream inputStream, String filePath) throws IOException 
	{
		// Overwrites any existing file at filePath.
		BufferedOutputStream bufferOutputStream = new BufferedOutputStream(new FileOutputStream(filePath));
	
		byte[] buffer = new byte[4096];
		int bytesRead;
	
		try
		{
			// read returns -1 at the end of the current entry, not of the whole archive.
			while ((bytesRead = inputStream.read(buffer)) != -1) 
			{
				bufferOutputStream.write(buffer, 0, bytesRead);
			}
		}
		finally
		{
			// Closes only the output file; the zip stream stays open for the next entry.
			bufferOutputStream.close();
		}
	}

	public boolean unzip(String inputZipFile, String zipFolder) {
		boolean result = false;
		ZipInputStream zipInputStream = null;
		
		try 
		{
			File targetFolder = new File(zipFolder);
			
			if(!targetFolder.exists())
			{
				// mkdir makes only the last folder level, so the parent of zipFolder must already
				// exist.
				targetFolder.mkdir();
			}
			
			// The trailing separator makes the prefix check exact: with folder /data/books, a path
			// in /data/books2 does not start with "/data/books/".
			String folderPath = targetFolder.getCanonicalPath() + File.separator;
			
			zipInputStream = new ZipInputStream(new FileInputStream(inputZipFile));
			
			ZipEntry zipEntry = zipInputStream.getNextEntry();
		
			while (zipEntry != null) 
			{
				String fileName = zipEntry.getName();
			
				String filePath = zipFolder + File.separator + fileName;
				
				// Entries that would land outside the target folder are skipped
				if (new File(filePath).getCanonicalPath().startsWith(folderPath))
				{
					if (!zipEntry.isDirectory()) 
					{
						// A file's folders may have no entries of their own in the archive
						new File(filePath).getParentFile().mkdirs();
						writeEntry(zipInputStream, filePath);
					}
					else
					{
						File subFolder = new File(filePath);
						
						subFolder.mkdir();
					}
				}
				
				// Skipped entries are closed too, so the stream moves past their data.
				zipInputStream.closeEntry();
				
				zipEntry = zipInputStream.getNextEntry();
			}//while ends here
			
			result = true;
		} 
		catch (Exception e) 
		{
			// Files written before the failure stay on disk, and false is returned.
			e.printStackTrace();
		}
		finally
		{
			try { if (zipInputStream != null) zipInputStream.close(); } catch (IOException e) {}
		}
		
		return result;
	}
}
