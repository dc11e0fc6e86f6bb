/*
 * Passes data between the app and the Android clipboard in both directions. Writes go through
 * putClipboardData into the static cache, which maps MIME types to bytes. buildClipData then
 * publishes a clip whose description lists every cached type and whose item carries the cached
 * plain and HTML text. The item also carries a URI back to this provider for one non-text type.
 * Other apps reading that URI reach openTypedAssetFile, which streams the cached bytes through a
 * pipe, or query, which wraps them in a one-row cursor. Reads go the other way: getClipboardBytes
 * and hasClipboardData ask the system clipboard, not the cache.
 */
package com.pelrara.noteslib;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.core.content.MimeTypeFilter;
import androidx.core.text.HtmlCompat;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class ClipboardContentProvider extends ContentProvider implements ContentProvider.PipeDataWriter<Object>
{
	/**
	 * Shared by the static helpers and every provider call, keyed by MIME type. Entries accumulate
	 * across putClipboardData calls, so a clip keeps listing types from earlier puts until
	 * clearClipboard empties the table.
	 */
	private static final Hashtable<String,byte[]> cache = new Hashtable<>();

	private static ClipData buildClipData(Context context)
	{
		String primaryMimeType = null;
		// Takes the first non-text key the table yields. With several such types the choice
		// follows Hashtable's iteration order, and the others can be fetched only by naming them,
		// which openTypedAssetFile allows.
		for(String mimeType : cache.keySet())
		{
			if (!"text/html".equals(mimeType) && !"text/plain".equals(mimeType))
			{
				primaryMimeType = mimeType;
				break;
			}
		}
		// The label is fixed, and the MIME list is every cached key, text types included.
		ClipDescription clipDescription = new ClipDescription("nomadClipboard", cache.keySet().toArray(new String[0]));
		// Cached bytes are decoded with the platform default charset.
		String plainText = cache.containsKey("text/plain") ? new String(cache.get("text/plain")) : null;
		String htmlText = cache.containsKey("text/html") ? new String(cache.get("text/html")) : null;
		// A clip item's HTML needs a plain text beside it; without one, the HTML's text stands in.
		if (plainText == null && htmlText != null)
			plainText = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
		// With only text types cached, the item has no URI, and readers take the text straight
		// from the item.
		Uri uri = null;
		if (primaryMimeType != null)
			uri = buildUri(context, primaryMimeType);
		ClipData.Item clipItem = new ClipData.Item(plainText, htmlText, null, uri);
		return new ClipData(clipDescription, clipItem);
	}

	/**
	 * Empties the cache first so the provider stops serving old bytes. Before Android P (API 28)
	 * clearPrimaryClip is unavailable, so the system clip stays, and its URI then finds nothing in
	 * the cache. Always returns true.
	 */
	static boolean clearClipboard(Context context)
	{
		cache.clear();
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			clipboardManager.clearPrimaryClip();
		return true;
	}
	/**
	 * Reads only the first item of the current primary clip, which may come from any app. Returns
	 * null when there is no clip, the type isn't listed, the item has no URI, or reading fails.
	 * For example, image/png works only when the description lists image/png exactly and the item
	 * carries a URI.
	 */
	public static byte[] getClipboardBytes(Context context, String mimeType)
	{
		byte[] result = null;
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboardManager.hasPrimaryClip())
		{
			if ("text/plain".equals(mimeType))
				//noinspection ConstantConditions
				result = clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context).toString().getBytes();
			else if ("text/html".equals(mimeType))
			{
				byte[] body;
				//noinspection ConstantConditions
				body = clipboardManager.getPrimaryClip().getItemAt(0).coerceToHtmlText(context).getBytes();
				if (body != null)
					result = toHtmlClipboardFormat(body);
			}
			else
			{
				//noinspection ConstantConditions
				ClipDescription clipDescription = clipboardManager.getPrimaryClipDescription();
				int mimeTypeIndex = indexOfMimeType(clipDescription, mimeType);
				if (mimeTypeIndex >= 0)
				{
					//noinspection ConstantConditions
					Uri uri = clipboardManager.getPrimaryClip().getItemAt(0).getUri();
					if (uri != null)
					{
						//noinspection ConstantConditions
						try (FileInputStream in = context.getContentResolver().openTypedAssetFileDescriptor(uri, mimeType, null).createInputStream())
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buf = new byte[1024];
							int len;
							// Stops at end of stream (-1) and also on a zero-length read.
							while((len = in.read(buf)) > 0)
							{
								baos.write(buf, 0, len);
							}
							result = baos.toByteArray();
						}
						catch(IOException e)
						{
							// On failure the partial bytes are dropped and null is returned.
							e.printStackTrace();
						}
					}
				}
			}
		}
		return result;
	}
	private static int indexOfMimeType(ClipDescription clipDescription, String mimeType)
	{
		for(int mimeTypeIndex = 0; mimeTypeIndex < clipDescription.getMimeTypeCount(); ++mimeTypeIndex)
		{
			if (clipDescription.getMimeType(mimeTypeIndex).equals(mimeType))
				return mimeTypeIndex;
		}
		return -1;
	}
	private static String getAuthority(Context context)
	{
		// Each app embedding this class gets its own authority, derived from its package name, and
		// buildUri puts it in every URI the clip publishes.
		return context.getPackageName() + ".clipboardProvider";
	}
	public static boolean hasClipboardData(Context context, String mimeType)
	{
		boolean haveClipData;
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (!clipboardManager.hasPrimaryClip())
			return false;
		//noinspection ConstantConditions
		ClipDescription clipDescription = clipboardManager.getPrimaryClipDescription();
		// hasMimeType lets wildcards in the description match. The text checks below cover clips
		// that hold text under some other type.
		haveClipData = clipDescription.hasMimeType(mimeType);
		if (!haveClipData && "text/plain".equals(mimeType))
		{
			//noinspection ConstantConditions
			CharSequence charSequence = clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context);
			// An empty coercion counts as no data, so a clip whose text coerces to "" reports
			// false.
			haveClipData = charSequence != null && charSequence.length() > 0;
		}
		if (!haveClipData && "text/html".equals(mimeType))
		{
			//noinspection ConstantConditions
			String html = clipboardManager.getPrimaryClip().getItemAt(0).coerceToHtmlText(context);
			haveClipData = html != null && html.length() > 0;
		}
		return haveClipData;
	}
	/**
	 * The header fields keep their five-digit width when filled in, so offsets measured in the
	 * template stay valid after replacement. The header is 81 characters, so StartHTML becomes
	 * 00081 and StartFragment 00094, the latter after the 13 characters of "<html><body>\n".
	 * EndHTML and EndFragment count the bytes of the encoded content, as the result is bytes.
	 */
	private static byte[] toHtmlClipboardFormat(byte[] src)
	{
		String initBlock = "Version: 0.9\nStartHTML:00000\nEndHTML:00000\nStartFragment:00000\nEndFragment:00000\n<html><body>\n<!--StartFragment-->\n%s\n<!--EndFragment-->\n</body>\n</html>\n";
		String buffer = String.format(Locale.ENGLISH, initBlock, new String(src));
		String startHtmlOffset = String.format(Locale.ENGLISH, "%05d", buffer.indexOf("<html><body>"));
		String endHtmlOffset = String.format(Locale.ENGLISH, "%05d", buffer.getBytes().length);
		String startFragmentOffset = String.format(Locale.ENGLISH, "%05d", buffer.indexOf("<!--StartFragment-->"));
		// The fragment ends where the end marker begins, so the newline after the content falls
		// inside it. Traced with content "ab", the marker sits at byte 118, giving EndFragment
		// 00118 and EndHTML 00153.
		String endFragmentOffset = String.format(Locale.ENGLISH, "%05d", buffer.substring(0, buffer.lastIndexOf("<!--EndFragment-->")).getBytes().length);
		// replaceFirst hits the header's placeholder before any matching text inside the content,
		// because the header comes first.
		buffer = buffer.replaceFirst("StartHTML:00000", "StartHTML:" + startHtmlOffset);
		buffer = buffer.replaceFirst("EndHTML:00000", "EndHTML:" + endHtmlOffset);
		buffer = buffer.replaceFirst("StartFragment:00000", "StartFragment:" + startFragmentOffset);
		buffer = buffer.replaceFirst("EndFragment:00000", "EndFragment:" + endFragmentOffset);
		// Encodes with the platform default charset, the same one used for the byte counts above.
		return buffer.getBytes();
	}
	/**
	 * appendPath encodes the slash, so "image/png" stays a single path segment, and
	 * getLastPathSegment in getType and query decodes it back intact.
	 */
	private static Uri buildUri(Context context, String mimeType)
	{
		return new Uri.Builder() .scheme("content") .authority(getAuthority(context)) .appendPath(mimeType) .build();
	}
	static boolean putClipboardData(Context context, String mimeType, byte[] value)
	{
		// A null value leaves both the cache and the clipboard untouched and still reports
		// success.
		if (value == null)
			return true;
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cache.put(mimeType, value);
		// The whole clip is rebuilt on every put, so it reflects all cached types.
		clipboardManager.setPrimaryClip(buildClipData(context));
		return true;
	}
	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter)
	{
		// The type comes from the URI alone, not from whether the cache holds it. Null means the
		// filter rejected it.
		String mimeType = getType(uri);
		if (MimeTypeFilter.matches(mimeType, mimeTypeFilter))
			return new String[] { mimeType };
		return null;
	}
	@Override
	public String getType(Uri uri)
	{
		return uri.getLastPathSegment();
	}
	@Override
	public boolean onCreate()
	{
		return true;
	}
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String mimeType = uri.getLastPathSegment();
		// Projection, selection and sort order are ignored. An uncached type gives null rather
		// than an empty cursor.
		return cache.containsKey(mimeType) ? new ClipboardCursor(cache.get(mimeType)) : null;
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException
	{
		// The clip's one URI names one type; another cached type that the description lists is
		// served when asked for by name.
		String mimeType = cache.containsKey(mimeTypeFilter) ? mimeTypeFilter : uri.getLastPathSegment();
		AssetFileDescriptor assetFileDescriptor = null;
		if (MimeTypeFilter.matches(mimeType, mimeTypeFilter))
		{
			// openPipeHelper runs writeDataToPipe on a background thread and returns the read end
			// at once. The length -1 marks the size as unknown.
			ParcelFileDescriptor fileDescriptor = openPipeHelper(uri, mimeType, opts, null, this);
			assetFileDescriptor = new AssetFileDescriptor(fileDescriptor, 0, -1);
		}
		return assetFileDescriptor;
	}
	@Override
	public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, Object args)
	{
		// The bytes are looked up at write time, so a clear between open and write finds nothing
		// and writes no bytes.
		byte[] bytes = cache.get(mimeType);
		if (bytes == null)
			return;
		// Closing the stream closes the pipe, which tells the reader it has all the data.
		try (FileOutputStream out = new FileOutputStream(output.getFileDescriptor()))
		{
			out.write(bytes);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A fixed cursor with one row and one column over one blob. Column 0 holds the bytes whatever
	 * name is asked for, and movement only ever reports being on that row. Most other getters
	 * return zero or null, and close, observers and extras do nothing.
	 */
	public class ClipboardCursor implements Cursor
	{
		final byte[] blob;
		ClipboardCursor(byte[] blob)
		{
			this.blob = blob;
		}
		@Override
		public void close()
		{
		}
		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer)
		{
		}
		@Override
		public void deactivate()
		{
		}
		@Override
		public byte[] getBlob(int columnIndex)
		{
			// Any other column gives an empty array, not null.
			return (columnIndex == 0) ? blob : new byte[0];
		}
		@Override
		public int getColumnCount()
		{
			return 1;
		}
		@Override
		public int getColumnIndex(String columnName)
		{
			// Any column name maps to 0, the blob column.
			return 0;
		}
		@Override
		public int getColumnIndexOrThrow(String columnName)
		{
			return 0;
		}
		@Override
		public String getColumnName(int columnIndex)
		{
			return null;
		}
		@Override
		public String[] getColumnNames()
		{
			return new String[0];
		}
		@Override
		public int getCount()
		{
			return 1;
		}
		@Override
		public double getDouble(int columnIndex)
		{
			return 0;
		}
		@Override
		public Bundle getExtras()
		{
			return null;
		}
		@Override
		public float getFloat(int columnIndex)
		{
			return 0;
		}
		@Override
		public int getInt(int columnIndex)
		{
			return 0;
		}
		@Override
		public long getLong(int columnIndex)
		{
			return 0;
		}
		@Override
		public Uri getNotificationUri()
		{
			return null;
		}
		@Override
		public int getPosition()
		{
			return 0;
		}
		@Override
		public short getShort(int columnIndex)
		{
			return 0;
		}
		@Override
		public String getString(int columnIndex)
		{
			return null;
		}
		@Override
		public int getType(int columnIndex)
		{
			return (columnIndex == 0) ? FIELD_TYPE_BLOB : FIELD_TYPE_NULL;
		}
		@Override
		public boolean getWantsAllOnMoveCalls()
		{
			return false;
		}
		@Override
		public boolean isAfterLast()
		{
			return false;
		}
		@Override
		public boolean isBeforeFirst()
		{
			return false;
		}
		@Override
		public boolean isClosed()
		{
			return false;
		}
		@Override
		public boolean isFirst()
		{
			return true;
		}
		@Override
		public boolean isLast()
		{
			return true;
		}
		@Override
		public boolean isNull(int columnIndex)
		{
			return columnIndex != 0;
		}
		@Override
		public boolean move(int offset)
		{
			return false;
		}
		@Override
		public boolean moveToFirst()
		{
			return true;
		}
		@Override
		public boolean moveToLast()
		{
			return true;
		}
		@Override
		public boolean moveToNext()
		{
			return false;
		}
		@Override
		public boolean moveToPosition(int position)
		{
			return position == 0;
		}
		@Override
		public boolean moveToPrevious()
		{
			return false;
		}
		@Override
		public void registerContentObserver(ContentObserver observer)
		{
		}
		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
		}
		@Override
		public boolean requery()
		{
			return true;
		}
		@Override
		public Bundle respond(Bundle extras)
		{
			return null;
		}
		@Override
		public void setExtras(Bundle extras)
		{
		}
		@Override
		public void setNotificationUri(ContentResolver cr, Uri uri)
		{
		}
		@Override
		public void unregisterContentObserver(ContentObserver observer)
		{
		}
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
		}
	}
}
