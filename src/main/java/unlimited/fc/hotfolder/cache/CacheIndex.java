/*
 * Stores one cache record per key as a small text file named by the MD5 hex of the key plus
 * ".idx", inside a given directory. The file holds three lines: the key, a length and a
 * modification time, written by save and read back by load. The static exists and deleteIndex
 * compute the same file name, so a record can be tested or removed without loading it.
 */
package unlimited.fc.hotfolder.cache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import unlimited.core.util.FileUtils;

public class CacheIndex
{	
	private long length;
	private long modified;
	private String key;
	private File dir;
	
	public CacheIndex(File dir, String key, long length, long modified)
	{
		this.length = length;
		this.modified = modified;
		this.dir = dir;
		this.key = key;
	}
	
	public static CacheIndex load(File dir, String key)
	{
		try
		{
			// Hashing gives a fixed-length file name whatever characters the key contains.
			String hashedKey =  new String(FileUtils.md5Hex(key.getBytes()));			
			File f = new File(dir, hashedKey+".idx");
			
			if(!f.exists()) return null;
						
			long length, modified;
			try (FileReader inReader = new FileReader(f);
				BufferedReader reader = new BufferedReader(inReader))
			{
				// first line holds the original key
				reader.readLine();
				
				String line= reader.readLine();
				// A missing or non-numeric line makes parseLong throw, and every read or parse
				// failure returns null, just as an absent file does.
				length = Long.parseLong(line);
				
				line= reader.readLine();
				modified = Long.parseLong(line);
			}
			catch (FileNotFoundException e)
			{						
				return null;
			}
			catch (IOException e2)
			{
				return null;
			}
			catch(Exception exc)
			{
				return null;
			}
			// The key passed in is used here, not the one read from the first line.
			return new CacheIndex(dir, key, length, modified);
		}
		catch(NullPointerException exc)
		{
			return null;
		}
		catch(NoSuchAlgorithmException exc)
		{
			return null;
		}
		
	}
	
	public static boolean exists(File dir, String key)
	{
		try
		{
			String hashedKey =  new String(FileUtils.md5Hex(key.getBytes()));			
			File f = new File(dir, hashedKey+".idx");
			return (f.exists());
		}
		catch(NoSuchAlgorithmException exc)
		{			
			return false;
		}
	}
	
	public static boolean deleteIndex(File dir, String key)
	{
		try
		{
			String hashedKey =  new String(FileUtils.md5Hex(key.getBytes()));			
			File f = new File(dir, hashedKey+".idx");		
			return (f.delete());
		}
		catch(NoSuchAlgorithmException exc)
		{			
			return false;
		}
	}
	
	public void save()
	{
		try
		{
			String hashedKey =  new String(FileUtils.md5Hex(key.getBytes()));
			
			File f = new File(dir, hashedKey+".idx");
			
			// Makes the directory first so the file can be created even when the directory does
			// not exist yet.
			f.getParentFile().mkdirs();
			f.createNewFile();
			
			try (FileWriter outWriter = new FileWriter(f);
				BufferedWriter writer = new BufferedWriter(outWriter))
			{
				// The line order must match load: key, then length, then modified.
				writer.write(key+"\n");
				writer.write(String.valueOf(length).trim()+"\n");
				writer.write(String.valueOf(modified).trim()+"\n");
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e2)
		{
			e2.printStackTrace();
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	
	public long getLength()
	{
		return length;
	}

	public long getModified()
	{	
		return modified;
	}
}
