/*
 * Finds or creates the folders the app stores files in, either under external storage or under the
 * app's private files directory, and copies packaged assets out to disk. Each getter starts from a
 * base directory, appends one fixed folder name, creates the folder if it is missing and returns
 * it. It returns null when the base is unwritable or null. Sub-folders such as log, widgetstyle
 * and imgloading are built on getExternalApplicationFolder or getPackageApplicationFolder, so they
 * pass on that getter's null. Getters that read ApplicationUtils.context need that field set
 * before they are called.
 */
package com.mellario.webapp.utils;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * IO 工具类
 */
public class IOUtils
{

	// dimensional文件夹
	private static final String DIMENSIONAL_FOLDER = "dimensional";

	// widgetstyle文件夹
	private static final String WIDGET_STYLE_FOLDER = "widgetstyle";

	// 全局日志存放地址
	private static final String LOG_FOLDER = "log";

	// 加载图片临时文件夹
	private static final String IMG_LOADING_FOLDER = "imgloading";

	// 下载文件夹
	private static final String DOWNLOAD_FOLDER = "downloads";

	// 包含外部所有的应用内容
	private static final String APPLICATION_FOLDER = "webapp";

	// 包含内置应用栏目图片的资源内容
	private static final String COLUMN_IMG_FOLDER = "columnspic";

	// 包含版本升级的应用内容
	private static final String UPDATE_FOLDER = "apkupdate";

	/**
	 * Chunk size for copyAssetFile. The copy loop moves at most this many bytes per pass, so a
	 * 10,000-byte asset takes reads of 4096, 4096 and 1808 bytes.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * 获取应用程序的外部存储地址, 成功获取后, 会在外部存储建立webapp文件夹
	 * 
	 * @return
	 */
	public static File getExternalApplicationFolder()
	{
		File result = Environment.getExternalStorageDirectory();
		// If external storage can't be written, the method returns null instead of a path, and the
		// external getters below test for that null.
		if (result.canWrite())
		{
			result = new File(result, APPLICATION_FOLDER);
			if (!result.exists())
			{
				// mkdirs also creates any missing parent directories on the way.
				result.mkdirs();
			}
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * 获取栏目图片的文件夹
	 * 
	 * @return
	 */
	public static File getColumnImgFolder()
	{
		File result = ApplicationUtils.context.getFilesDir();
		if (result.canWrite())
		{
			result = new File(result, COLUMN_IMG_FOLDER);
			if (!result.exists())
			{
				result.mkdir();
				// Once the folder exists, a shell chmod 755 lets other users read and list it.
				// exec only starts the process and does not wait for it; an exception is printed
				// and the folder is still returned.
				String strCmd = "chmod 755 " + result.getPath();
				try
				{
					Runtime.getRuntime().exec(strCmd);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * 获取升级文件的文件夹
	 * 
	 * @return
	 */
	public static File getPackageUpdateFolder()
	{
		File result = ApplicationUtils.context.getFilesDir();
		if (result.canWrite())
		{
			result = new File(result, UPDATE_FOLDER);
			if (!result.exists())
			{
				result.mkdir();
				String strCmd = "chmod 755 " + result.getPath();
				try
				{
					Runtime.getRuntime().exec(strCmd);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * 获取外部升级文件的文件夹
	 * @return
	 */
	public static File getExternalUpdateFolder()
	{
		File result = getExternalApplicationFolder();
		if (result != null)
		{
			result = new File(result, UPDATE_FOLDER);
			if (!result.exists())
			{
				result.mkdir();
			}
		}
		else
		{
			result = null;
		}
		
		return result;
	}
	/**
	 * 获取应用程序的内部存储地址, 成功获取后, 会在内部存储建立webapp文件夹
	 * 
	 * @return
	 */
	public static File getPackageApplicationFolder()
	{
		File result = ApplicationUtils.context.getFilesDir();
		if (result.canWrite())
		{
			result = new File(result, APPLICATION_FOLDER);
			if (!result.exists())
			{
				result.mkdirs();
			}
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * 获取内部下载文件夹, 成功获取后, 会在内部存储建立downloads文件夹
	 * 
	 * @return
	 */
	public static File getPackageDownloadFolder()
	{
		File result = ApplicationUtils.context.getFilesDir();
		// Unlike the other internal getters, this one tests only for null and not canWrite, so an
		// existing but unwritable files directory still yields a downloads folder.
		if (result != null)
		{
			result = new File(result, DOWNLOAD_FOLDER);
			if (!result.exists())
			{
				result.mkdir();
				String strCmd = "chmod 755 " + result.getPath();
				try
				{
					Runtime.getRuntime().exec(strCmd);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * 获取外部日志文件夹, 成功获取后, 会在外部存储建立log文件夹
	 * 
	 * @return
	 */
	public static File getExternalLogFolder()
	{
		File result = getExternalApplicationFolder();
		if (result != null)
		{
			result = new File(result, LOG_FOLDER);
			if (!result.exists())
			{
				result.mkdir();
			}
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * 获取外部下载文件夹, 成功获取后, 会在外部存储建立downloads文件夹
	 * 
	 * @return
	 */
	public static File getExternalDownloadFolder()
	{
		File result = getExternalApplicationFolder();
		if (result != null)
		{
			result = new File(result, DOWNLOAD_FOLDER);
			boolean bResult = true;
			if (!result.exists())
			{
				// Only this getter checks what mkdir returns. If creation fails it returns null
				// rather than a folder that does not exist.
				bResult = result.mkdir();
			}

			if (!bResult)
			{
				result = null;
			}
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * 拷贝assets中的文件到指定的目录
	 * 
	 * @param fromUrl
	 *            asset url．如:"file:///android_asset/ext/tetris/index.html"
	 * @param toFile
	 *            绝对路径，非文件夹地址
	 * @return
	 */
	public static boolean copyAssetFile(String fromUrl, String toFile)
	{
		boolean bResult = false;
		if (toFile != null)
		{
			try
			{
				Resources resources = ApplicationUtils.context.getResources();
				AssetManager assetManager = resources.getAssets();
				fromUrl = fromUrl.substring(fromUrl.indexOf("android_asset") + 14);
				InputStream inputStream = assetManager.open(fromUrl);
				FileOutputStream outputStream = null;
				try
				{
					// Opening the stream creates or truncates the target. Its parent folder must
					// already exist, or the open throws and the method returns false.
					outputStream = new FileOutputStream(new File(toFile));
					byte[] bufferBytes = new byte[BUFFER_SIZE];
					int nRead = 0;

					while ((nRead = inputStream.read(bufferBytes)) != -1)
					{
						outputStream.write(bufferBytes, 0, nRead);
					}

					outputStream.flush();
				}
				finally
				{
					// The input is closed even when the copy throws. The output is closed only if
					// it was opened.
					inputStream.close();
					if (outputStream != null)
					{
						outputStream.close();
					}
				}
				// Reached only after the copy and both closes succeed. Any exception, including a
				// missing asset, is swallowed and leaves the result false.
				bResult = true;
			}
			catch (Exception e)
			{

			}
		}

		return bResult;
	}

	/**
	 * 获取内部WidgetStyle文件夹
	 * 
	 * @return
	 */
	public static File getPackageWidgetstyleFolder()
	{
		// Returns null when getPackageApplicationFolder does, which happens when the files
		// directory is unwritable. The dimensional and imgloading getters below behave the same
		// way.
		File result = getPackageApplicationFolder();
		if (result != null)
		{
			result = new File(result, WIDGET_STYLE_FOLDER);
			if (!result.exists())
			{
				result.mkdirs();
			}
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * 获取内部dimensional文件夹
	 * 
	 * @return
	 */
	public static File getPackageDimensionalFolder()
	{
		File result = getPackageApplicationFolder();
		if (result != null)
		{
			result = new File(result, DIMENSIONAL_FOLDER);
			if (!result.exists())
			{
				result.mkdirs();
			}
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * 获取加载图片临时文件夹
	 * 
	 * @return
	 */
	public static File getImgLoadingFolder()
	{
		File result = getPackageApplicationFolder();
		if (result != null)
		{
			result = new File(result, IMG_LOADING_FOLDER);
			if (!result.exists())
			{
				result.mkdirs();
			}
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * 删除加载图片临时文件夹
	 */
	public static void deleteImgLoadingFile()
	{
		File result = getPackageApplicationFolder();
		if (result != null)
		{
			result = new File(result, IMG_LOADING_FOLDER);
			if (result.exists())
			{
				// 删除缓存文件, then the folder, which must be empty to go
				File[] files = result.listFiles();
				// listFiles returns null on an I/O error, in which case no files are deleted.
				if (files != null)
				{
					for (File file : files)
					{
						file.delete();
					}
				}
				result.delete();
			}
		}
	}
}
