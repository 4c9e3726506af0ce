/*
 * Keeps a record of transferred files for one pair of hot folder and site, so a file can be
 * compared with what was last sent or received. Each pair gets a directory under the relative
 * folder "cache/" in the working directory, with upload and download subdirectories. Each file is
 * recorded as a CacheIndex keyed by its path relative to the hot folder, optionally preceded by a
 * path prefix. The entry methods are synchronized, so one instance never reads and writes index
 * files from two threads at once.
 */
package unlimited.fc.hotfolder.cache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.security.NoSuchAlgorithmException;

import unlimited.core.util.FileUtils;

public class TransferCache
{
	
	public static final int DOWNLOAD_DIRECTION = 1;
	public static final int UPLOAD_DIRECTION = 2;
	
	private File hotFolderDir = null;
	private File pairDir = null;
	
	private File uploadDir = null;
	private File downloadDir = null;
	
	private String pathPrefix = null;
	private String hotFolderId = null;
	private String siteId = null;
	
	/**
	 * The name is the MD5 hex of "hotFolderId-|-siteId" lowercased, so ids that differ only in
	 * case share a cache. If either id is null, all such pairs share the UNKNOWN directory.
	 * Without MD5, the lowercased joined string is used as the name.
	 */
	private static File pairDirectory(String hotFolderId, String siteId)
	{
		String unknown = "UNKNOWN";
		String parentCacheDir = "cache/";
		
		String dirName = unknown;
		
		if(hotFolderId != null && siteId != null)
		{
			String directoryName = hotFolderId+"-|-"+siteId;
			try
			{				
				dirName = FileUtils.md5Hex(directoryName.toLowerCase().getBytes());					
			}
			catch(NoSuchAlgorithmException e)
			{				
				dirName = directoryName.toLowerCase();
			}
		}
				
		return new File(parentCacheDir, dirName);		
	}
	
	private static File directionDirectory(String hotFolderId, String siteId, int direction)
	{
		// Any direction other than DOWNLOAD_DIRECTION maps to the upload directory.
		String dirName = DOWNLOAD_DIRECTION==direction?"download":"upload";
		return new File(pairDirectory(hotFolderId, siteId), dirName);
	}
	
	private File getDirectionDirectory(int direction)
	{
		return directionDirectory(hotFolderId, siteId, direction);
	}
	
	public TransferCache(String hotFolderId, String siteId, String hotFolderPath, String pathPrefix)
	{
		this.hotFolderId = hotFolderId;
		this.siteId = siteId;
		this.pathPrefix = pathPrefix;
		
		hotFolderDir = new File(hotFolderPath);
		
		pairDir = pairDirectory(hotFolderId, siteId);
		// Directories are created up front so CacheInfo.txt can be written; creation failures are
		// not reported.
		pairDir.mkdirs();
		
		uploadDir = getDirectionDirectory(UPLOAD_DIRECTION);
		downloadDir = getDirectionDirectory(DOWNLOAD_DIRECTION);
		
		uploadDir.mkdirs();
		downloadDir.mkdirs();
		
		try
		{
			// Rewritten on every construction; it only describes the pair, and nothing here reads
			// it back.
			FileWriter outWriter = new FileWriter(new File(pairDir, "CacheInfo.txt"));
			BufferedWriter writer = new BufferedWriter(outWriter);
			writer.write("-----------------\r\nCache Information\r\n-----------------\r\n");
			writer.write("This is an automatically generated file for informational purposes only.\r\nThis cache will be used for any task with the HotFolder ID and Site ID's\r\nbelow. The download and upload subdirectories are used for each respective\r\ndirection\r\n\r\n");
			writer.write("HotFolder ("+hotFolderId+") Transferring to/from Site ("+siteId+")");
			writer.close();
			outWriter.close();
		}
		catch(Exception exc)
		{			
		}
	}	
	
	/**
	 * Builds the cache key. For example, with prefix "\\remote\\dir\\" and a relative path
	 * "a/b.txt", the prefix normalizes to "remote/dir" and the result is "remote/dir/a/b.txt".
	 * Only one slash is stripped from each end. The normalized prefix is written back to the
	 * field, so later calls start from the cleaned value.
	 */
	public String relativePath(File file)
	{
		String relative = FileUtils.relativePath(file, hotFolderDir);

		if (pathPrefix != null
				&& pathPrefix.trim().length() > 0)
		{
			pathPrefix = pathPrefix.replace('\\', '/');
			if (pathPrefix.startsWith("/"))
				pathPrefix = pathPrefix.substring(1);
			if (pathPrefix.endsWith("/"))
				pathPrefix = pathPrefix.substring(0, pathPrefix.length() - 1);

			relative = pathPrefix + "/" + relative;
		}
		
		return relative;
	}
		
	public synchronized boolean isCached(int direction, File file)
	{
		return CacheIndex.exists(getDirectionDirectory(direction), relativePath(file));
	}
	
	public synchronized CacheIndex getEntry(int direction, File file)
	{		
		String relativePath = relativePath(file);
		File dir = null;
		if (direction == UPLOAD_DIRECTION)
		{
			dir = uploadDir;
		}
		else if (direction == DOWNLOAD_DIRECTION)
		{
			dir = downloadDir;
		}
		
		return  CacheIndex.load(dir, relativePath);
	}
	
	public synchronized void putEntry(int direction, File file, long length, long modified)
	{
		File directionDir = getDirectionDirectory(direction);
		
		// Replaces any earlier record for the same path, because save rewrites the whole file.
		CacheIndex index = new CacheIndex(directionDir, relativePath(file), length, modified);
		index.save();
	}
	
	public synchronized void removeEntry(int direction, File file)
	{
		File directionDir = getDirectionDirectory(direction);
		// The message is printed only when a record existed and its file was actually deleted.
		if(CacheIndex.exists(directionDir, relativePath(file)))
		{
			if(CacheIndex.deleteIndex(directionDir, relativePath(file)))
			{
				System.out.println("Removed \""+file.getAbsolutePath() +"\" from transfer cache");
			}
		}
	}
	
	/**
	 * Only .idx files are deleted, so other files in the direction directory remain.
	 */
	public synchronized void clearEntries(int direction)
	{	
		File directionDir = getDirectionDirectory(direction);
		
		if(directionDir != null)
		{
			File files[] = directionDir.listFiles();
			
			if(files != null)
			{
				for(int i=0; i<files.length; i++)
				{				
					if(files[i].getName().endsWith(".idx")) files[i].delete();
				}
			}
		}
	}
	
	/**
	 * Entries are cleared first because File.delete removes only an empty directory; if other
	 * files remain, the directory stays.
	 */
	public synchronized void removeDirectory(int direction)
	{
		File directionDir = getDirectionDirectory(direction);
		
		clearEntries(direction);		
		directionDir.delete();
	}
}
