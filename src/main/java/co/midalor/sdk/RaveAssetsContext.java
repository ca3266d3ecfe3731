/*
 * Finds UI assets (CSS, XML scenes, images, strings and fonts) for the scene and CSS engines by
 * building candidate file paths from locale, device class, orientation and image scale, ordered
 * from most to least specific. getCss, getFile, getImage, getString, getFont and getXmlScene first
 * call updateConfig, which clears every per-configuration cache when the locale or orientation
 * changes. Candidates are tried in the unzipped skin folder on disk when one exists, then in the
 * APK assets, and the first file that opens wins. Strings work differently: every matching
 * strings.json is merged, with skin values overriding asset values. Image, CSS and XML scene
 * lookups go through providers that are handed this context, and a single shared instance comes
 * from getInstance.
 */
package co.midalor.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.util.Files;
import co.midalor.sdk.ui.assets.RaveCssProvider;
import co.midalor.sdk.ui.assets.RaveImageProvider;
import co.midalor.sdk.ui.assets.RaveXmlSceneProvider;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import com.valrabex.cssengine.CSSAssetsContext;
import com.valrabex.cssengine.CSSEngine;
import com.valrabex.cssengine.style.Qualifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveAssetsContext implements IAssetsContext, CSSAssetsContext {

	private static final String TAG = "RaveAssetsContext";

	private static final String stringsFileName = "strings.json";

	/**
	 * Highest image scale searched; only files at this scale carry a marker, because createScale
	 * gives lower scales an empty suffix.
	 */
	private static final int IMAGE_SCALE_MAX_VALUE = 2;
	/**
	 * Smallest screen side, in inches, at which the Pad folder is chosen over Phone.
	 */
	private static final float MIN_DISPLAY_HEIGHT_INCHES_FOR_TABLET_UI = 3.0f;

	private static final String LOCALE_COUNTRY_CODE_SEPARATOR = "_";

	private static final String phonePath = "Phone" + File.separator;
	private static final String tabletPath = "Pad" + File.separator;

	private static final String IMAGE_SCALE_PATTERN = "@%dx";
	private static final String pngExtension = ".png";
	private static final String ninePngExtension = ".9.png";
	private static final String xmlExtension = ".xml";
	private static final String cssExtension = ".css";
	private static final String jsonExtension = ".json";
	private static final String ttfExtension = ".ttf";
	private static final String FONTS_DIR = "Fonts/";

	private static final String landscape = "landscape";
	private static final String portrait = "portrait";

	/**
	 * Combined with the names below, this yields the suffix "_landscape" or "_portrait".
	 */
	private static final String orientationIndentificatorDelimiter = "_";

	private static final String fontsPath = "Fonts" + File.separator;
	
	/**
	 * Shared instance created lazily by getInstance.
	 */
	private static RaveAssetsContext instance;

	private static final String ASSETS_ROOT_FOLDER = "resources" + File.separator;
	private static final String ASSETS_DEFAULT_FOLDER = ASSETS_ROOT_FOLDER + "default" + File.separator;

	private static final Object syncObject = new Object();

	/**
	 * Locale the cached path lists and strings were built for; null until updateConfig runs, and
	 * createNewPossiblePathList reads it.
	 */
	private Locale locale;

	/**
	 * -1 matches no Configuration orientation, so the first updateConfig call always rebuilds.
	 */
	private int orientation = -1;

	/**
	 * Static and computed once from the display density; resetCachedResources does not clear it.
	 */
	private static ArrayList<ScaleInfo> possibleScaleList;

	/**
	 * Loaded lazily by getString; null means not loaded yet for the current locale.
	 */
	private HashMap<CharSequence, String> stringsMap;

	/**
	 * Suffix lists per extension. They include the current orientation, so they are cleared on
	 * every configuration change.
	 */
	private final HashMap<String, ArrayList<SuffixInfo>> possibleFileSuffixListByExtensionHash =
			new HashMap<>(supportedExtensions.size());

	/**
	 * The providers get this context back and are reset together with the other caches.
	 */
	private final RaveImageProvider mImageProvider = new RaveImageProvider(this);
	private final RaveXmlSceneProvider mXmlSceneProvider = new RaveXmlSceneProvider(this);
	private final RaveCssProvider mCssProvider = new RaveCssProvider(this);
	// FolderPath will be used as key and possiblePath list will stored as value
	private HashMap<String, ArrayList<String>> possiblePathLists = new HashMap<>();
	/**
	 * Matched with endsWith in this order before falling back to Files.getFileExtension.
	 */
	private static final List<String> supportedExtensions = Arrays.asList(pngExtension, ninePngExtension,
			xmlExtension, cssExtension, jsonExtension, ttfExtension);

	/**
	 * Skin folder with a trailing separator, so file names can be appended directly; null means
	 * only assets are searched.
	 */
	private String unzippedSkinFolderPath;

	private RaveAssetsContext() {
		super();
	}

	/**
	 * Cached per folder; a null folder is stored under "", so null and "" share one entry.
	 */
	private ArrayList<String> getPossiblePathList(Context context, String folderPath) {
		if (folderPath == null) {
			folderPath = "";
		}
		ArrayList<String> possiblePathList = possiblePathLists.get(folderPath);
		if (possiblePathList == null) {
			possiblePathList = createNewPossiblePathList(context, locale, folderPath);
			possiblePathLists.put(folderPath, possiblePathList);
		}
		return possiblePathList;
	}

	/**
	 * Returns six folders, most specific first. For en_US on a phone with folder "Fonts/":
	 * resources/en_us/Phone/Fonts/, resources/en_us/Fonts/, resources/en/Phone/Fonts/,
	 * resources/en/Fonts/, resources/default/Phone/Fonts/, resources/default/Fonts/. With an empty
	 * country, the first two use a folder such as resources/en_/.
	 */
	private static ArrayList<String> createNewPossiblePathList(Context context, Locale locale, String folderPath) {
		if (folderPath == null) {
			folderPath = "";
		}

		String deviceFolder = getDevicePath(context);
		String language = locale.getLanguage().toLowerCase();
		String country = locale.getCountry().toLowerCase();

		String countryPath = ASSETS_ROOT_FOLDER + language + 
				LOCALE_COUNTRY_CODE_SEPARATOR + country + File.separator;
		String languagePath = ASSETS_ROOT_FOLDER + language + File.separator;

		ArrayList<String> possiblePathList = new ArrayList<>();
		possiblePathList.add(countryPath + deviceFolder + 
				folderPath);
		possiblePathList.add(countryPath + folderPath);

		possiblePathList.add(
				languagePath + deviceFolder + folderPath);
		possiblePathList.add(languagePath + folderPath);

		possiblePathList.add(
				ASSETS_DEFAULT_FOLDER + deviceFolder + folderPath);
		possiblePathList.add(ASSETS_DEFAULT_FOLDER + folderPath);
		return possiblePathList;
	}

	/**
	 * Besides choosing the folder, this sets global scale heights in XMLSceneUtils and CSSEngine.
	 * Example: 1080x1920 px at 420 dpi gives 2.57 x 4.57 inches; the smaller side, 2.57, is under
	 * 3, so Phone and height 320 are used.
	 */
	private static String getDevicePath(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float screenWidthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
		float screenHeightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
		float smallestScreenDimension = Math.min(screenWidthInches, screenHeightInches);
		if (smallestScreenDimension < MIN_DISPLAY_HEIGHT_INCHES_FOR_TABLET_UI) {
			XMLSceneUtils.fixedScaleHeight = 320;
			XMLSceneUtils.textScaleHeight = 1.0f;
			CSSEngine.fixedScaleHeight = 320;
			CSSEngine.textScaleHeight = 1.0f;
			return phonePath;
		} else {
			XMLSceneUtils.fixedScaleHeight = 768;
			XMLSceneUtils.textScaleHeight = 0.98f;
			CSSEngine.fixedScaleHeight = 768;
			CSSEngine.textScaleHeight = 0.98f;
			return tabletPath;
		}
	}

	/**
	 * Double-checked creation: the lock is taken only while no instance exists.
	 */
	public static RaveAssetsContext getInstance() {
		if (instance == null) {
			synchronized (syncObject) {
				if (instance == null) {
					instance = new RaveAssetsContext();
				}
			}
		}
		return instance;
	}

	/**
	 * A null context leaves all state untouched. Caches are cleared before the new locale and
	 * orientation are stored, so later lookups rebuild against the new values. The skin folder
	 * path is only set on the first change.
	 */
	private void updateConfig(Context context) {
		if (context == null) {
			return;
		}
		Configuration configuration = context.getResources().getConfiguration();
		int newOrientation = configuration.orientation;
		Locale newLocale = configuration.locale;
		if (locale == null || !locale.equals(newLocale) || orientation != newOrientation) {
			resetCachedResources();
			locale = newLocale;
			orientation = newOrientation;
			initUnzippedSkinFolderPath(context);
		}
	}
	
	/**
	 * Clears everything that depends on locale or orientation; the static scale list and the skin
	 * folder path are kept.
	 */
	public void resetCachedResources() {
		if (stringsMap != null) {
			stringsMap.clear();
			stringsMap = null;
		}
		possiblePathLists.clear();
		mImageProvider.reset();
		mXmlSceneProvider.reset();
		mCssProvider.reset();
		possibleFileSuffixListByExtensionHash.clear();
	}

	@Override
	public Collection<Qualifier> getCss(Context context, String path) {
		if (context == null || TextUtils.isEmpty(path)) {
			return null;
		}
		updateConfig(context);
		return mCssProvider.getCss(context, path);
	}

	/**
	 * The returned stream is open, and the caller is responsible for closing it.
	 */
	@Override
	public InputStream getFile(Context context, String path) {
		if (context == null || TextUtils.isEmpty(path)) {
			return null;
		}
		updateConfig(context);
		FileLoadingResult result = getFileInputStream(context, path);
		return result != null ? result.inputStream : null;
	}

	/**
	 * "bg.png" yields ".png" from the list. Otherwise a dot is prepended to the
	 * Files.getFileExtension result, and an empty result gives "", which leaves the path unchanged
	 * when stripped.
	 */
	private static String getFileExtension(String path) {
		for (String e : supportedExtensions) {
			if (path.endsWith(e)) {
				return e;
			}
		}
		String e = Files.getFileExtension(path);
		if (TextUtils.isEmpty(e)) {
			return "";
		}
		return "." + e;
	}

	private FileLoadingResult getFileInputStream(Context context, String path) {
		return loadFile(context, getPossibleFiles(context, path, null));
	}

	/**
	 * The skin folder is searched completely before the assets, so a skin file at any specificity
	 * beats every asset file.
	 */
	private FileLoadingResult loadFile(Context context, ArrayList<FileInfo> possibleFiles) {
		if (hasSkinFolderPath()) {
			FileLoadingResult assetsLoadingResult = loadFile(context, possibleFiles, false);
			if (assetsLoadingResult != null) {
				return assetsLoadingResult;
			}
		}
		return loadFile(context, possibleFiles, true);
	}

	/**
	 * Returns the first candidate that opens, keeping its open stream and the scale density of the
	 * suffix that matched.
	 */
	private FileLoadingResult loadFile(Context context, ArrayList<FileInfo> possibleFiles, boolean isFromAssets) {
		if (possibleFiles == null) {
			return null;
		}
		for (FileInfo fileInfo : possibleFiles) {
			InputStream is = isFromAssets ? getFileFromAssets(context, fileInfo.value) : getFileFromUnzippedFolder(context, fileInfo.value);
			if (is != null) {
				return new FileLoadingResult(is, fileInfo.value, fileInfo.density, isFromAssets);
			}
		}
		return null;
	}

	private ArrayList<FileInfo> getPossibleFiles(Context context, String path, String folderPath) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		String extension = getFileExtension(path);
		if (!TextUtils.isEmpty(path)) {
			path = path.substring(0, path.length() - extension.length());
		}
		ArrayList<String> possiblePathList = getPossiblePathList(context, folderPath);
		ArrayList<SuffixInfo> possibleFileSuffixList = getPossibleFileSuffixList(context, extension);
		ArrayList<FileInfo> possibleFiles = new ArrayList<>(possiblePathList.size() * possibleFileSuffixList.size());
		for (String p : possiblePathList) {
			StringBuilder sb = new StringBuilder(p.length() + path.length());
			sb.append(p);
			sb.append(path);
			String basePath = sb.toString();
			for (SuffixInfo suffixInfo : possibleFileSuffixList) {
				FileInfo fileInfo = new FileInfo(suffixInfo.density,
						new StringBuilder(basePath).append(suffixInfo.value).append(extension).toString());
				possibleFiles.add(fileInfo);
			}
		}
		return possibleFiles;
	}

	/**
	 * Orientation suffixes come before neutral ones. Non-image extensions get a single scale-1
	 * entry with an empty suffix, so ".json" yields only "_portrait" (or "_landscape") and "".
	 */
	private ArrayList<SuffixInfo> getPossibleFileSuffixList(Context context, String extension) {
		ArrayList<SuffixInfo> possibleFileSuffixList = possibleFileSuffixListByExtensionHash.get(extension);
		if (possibleFileSuffixList != null) {
			return possibleFileSuffixList;
		}
		possibleFileSuffixList = new ArrayList<>();
		String orientationStr = getOrientationStr(orientation);
		List<ScaleInfo> possibleScaleList = getPossibleScaleList(context, extension);
		if (possibleScaleList.size() == 0) {
			possibleScaleList.add(createScale(1));
		}
		addSuffix(possibleFileSuffixList, possibleScaleList, orientationStr);
		addSuffix(possibleFileSuffixList, possibleScaleList, "");
		possibleFileSuffixListByExtensionHash.put(extension, possibleFileSuffixList);
		return possibleFileSuffixList;
	}

	private static void addSuffix(List<SuffixInfo> suffixes, List<ScaleInfo> scaleList, String orientationStr) {
		for (ScaleInfo scaleInfo : scaleList) {
			suffixes.add(new SuffixInfo(scaleInfo.density, orientationStr + scaleInfo.value));
		}
	}

	private static List<ScaleInfo> getPossibleScaleList(Context context, String extension) {
		return isImage(extension) ? getPossibleScaleList(context) : new ArrayList<ScaleInfo>();
	}

	private static boolean isImage(String extension) {
		return pngExtension.equals(extension) || ninePngExtension.equals(extension);
	}

	/**
	 * Density is truncated and clamped to 1..2, and scales are listed from there upward, then
	 * downward. Density 1.5 gives [1, 2], so unmarked files come first. Density 3.0 is clamped to
	 * 2, giving [2, 1].
	 */
	private static ArrayList<ScaleInfo> getPossibleScaleList(Context context) {
		if (possibleScaleList != null) {
			return possibleScaleList;
		}
		float density = getDeviceDensity(context);
		int deviceDensity = Float.valueOf(density).intValue();
		if (deviceDensity < 1) {
			deviceDensity = 1;
		}
		if (deviceDensity > IMAGE_SCALE_MAX_VALUE) {
			deviceDensity = IMAGE_SCALE_MAX_VALUE;
		}
		possibleScaleList = new ArrayList<>();
		for (int scale = deviceDensity; scale <= IMAGE_SCALE_MAX_VALUE; scale++) {
			possibleScaleList.add(createScale(scale));
		}
		for (int scale = deviceDensity - 1; scale > 0; scale--) {
			possibleScaleList.add(createScale(scale));
		}
		return possibleScaleList;
	}

	private static float getDeviceDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	private static ScaleInfo createScale(int scale) {
		String suffix = scale < IMAGE_SCALE_MAX_VALUE ? "" : String.format(IMAGE_SCALE_PATTERN, scale);
		return new ScaleInfo(scale, suffix);
	}

	/**
	 * A missing asset throws IOException, which is turned into null so the caller moves to the
	 * next candidate.
	 */
	private static InputStream getFileFromAssets(Context context, String fileName) {
		try {
			return context.getAssets().open(fileName);
		} catch (IOException ioex) {
			return null;
		}
	}

	/**
	 * The file name is appended directly to the skin path, which already ends with a separator. A
	 * file that exists but cannot be opened is logged and treated as not found.
	 */
	private InputStream getFileFromUnzippedFolder(Context context, String fileName) {

		File file = new File(this.unzippedSkinFolderPath + fileName);

		if (file.exists()) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				RaveLog.e(TAG, "File Not Found in downloaded bundle" + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Runs only while no path is set, so the first non-null result from Constants stays for the
	 * life of the instance.
	 */
	private void initUnzippedSkinFolderPath(Context context) {

		if (unzippedSkinFolderPath == null) {

			String folderPath = Constants.getSkinDefaultDirectoryPath(context);

			if (folderPath != null) {
				unzippedSkinFolderPath = folderPath + File.separator;
			}

		}
	}

	private boolean hasSkinFolderPath() {
		return unzippedSkinFolderPath != null;
	}

	@Override
	public Bitmap getImage(Context context, String path) {
		if (context == null || TextUtils.isEmpty(path)) {
			return null;
		}
		updateConfig(context);
		return mImageProvider.getImage(context, path);
	}

	/**
	 * Calls no updateConfig itself, so the locale must already be set because the path list reads
	 * it. The stream is closed after decoding, whether or not decoding succeeded.
	 */
	public Bitmap loadImage(Context context, String path) {
		if (context == null || TextUtils.isEmpty(path)) {
			return null;
		}
		FileLoadingResult result = getFileInputStream(context, path);
		if (result == null || result.inputStream == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(result.inputStream);
		try {
			result.inputStream.close();
		} catch (IOException ignored) {
		}
		if (bitmap == null) {
			return null;
		}
		// Rescales from the density of the matched suffix to the device density. Example: a 100x40
		// "@2x" file (density 2) on a 3.0 device gives a scale of 1.5 and 150x60. Sizes are
		// truncated and kept at least 1.
		float density = getDeviceDensity(context);
		if (result.density == density) {
			return bitmap;
		}
		float scale = density / result.density;
		int scaleWidth = Float.valueOf(bitmap.getWidth() * scale).intValue();
		int scaleHeight = Float.valueOf(bitmap.getHeight() * scale).intValue();
		if (scaleWidth < 1) {
			scaleWidth = 1;
		}
		if (scaleHeight < 1) {
			scaleHeight = 1;
		}
		// If scaling throws, the error is logged and null is returned instead of the unscaled
		// bitmap.
		try {
			return Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
		} catch (Exception ex) {
			RaveLog.e(TAG, ex.getMessage(), ex);
		}
		return null;
	}

	@Override
	public CharSequence getString(Context context, CharSequence key) {
		if (context == null || TextUtils.isEmpty(key)) {
			return key;
		}
		updateConfig(context);
		if (stringsMap == null) {
			loadStringsMap(context);
		}
		String result = stringsMap.get(key);
		return result == null ? key : result;
	}

	/**
	 * The first letter of the name and each letter after a space or hyphen are uppercased, so
	 * "open sans-bold" becomes "Open Sans-Bold". The skin folder is tried before assets.
	 * RuntimeExceptions from font loading are ignored, and the default typeface with the requested
	 * style is the fallback.
	 */
	@Override
	public Typeface getFont(Context context, String name, int style) {
		if (context == null || TextUtils.isEmpty(name)) {
			return null;
		}
		updateConfig(context);
		char[] chars = name.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			if (index == 0 || chars[index - 1] == ' ' || chars[index - 1] == '-') {
				chars[index] = Character.toUpperCase(chars[index]);
			}
		}
		name = new String(chars);
		Typeface typeface = null;
		try {
			// The name has no extension here, so candidates are built without one, and the ".ttf"
			// is appended during the search.
			String path = findResourceInSkin(context, name, ttfExtension, FONTS_DIR);
			if (path != null) {
				typeface = Typeface.createFromFile(path);
			}
			if (typeface == null) {
				path = findResourceInAssets(context, name, ttfExtension, FONTS_DIR);
				if (path != null) {
					typeface = Typeface.createFromAsset(context.getAssets(), path);
				}
			}
		} catch (RuntimeException ex) {

		}
		return typeface == null ? Typeface.create((Typeface)null, style) : Typeface.create(typeface, style);
	}

	/**
	 * Uses the same candidate order with folderName as a subfolder and returns an absolute path
	 * usable by Typeface.createFromFile; returns null when no skin folder exists.
	 */
	private String findResourceInSkin(Context context, String path, String extension, String folderName) {
		List<FileInfo> files = getPossibleFiles(context, path, folderName);
		if (hasSkinFolderPath()) {
			for (FileInfo file: files) {
				File skinFile = new File(unzippedSkinFolderPath + file.value + extension);
				if (skinFile.exists()) {
					return skinFile.getAbsolutePath();
				}
			}
		}
		return null;
	}

	/**
	 * Opening and closing each candidate serves as an existence test; the returned path is
	 * relative to the assets root, as Typeface.createFromAsset expects.
	 */
	private String findResourceInAssets(Context context, String path, String extension, String folderName) {
		List<FileInfo> files = getPossibleFiles(context, path, folderName);
		for (FileInfo file : files) {
			try {
				context.getAssets().open(file.value + extension).close();
				return file.value + extension;
			} catch (IOException ioex) {
			}
		}
		return null;
	}

	@Override
	public XMLSceneViewBuilder getXmlScene(Context context, String path) {
		if (context == null || TextUtils.isEmpty(path)) {
			return null;
		}
		updateConfig(context);
		return mXmlSceneProvider.getXmlScene(context, path);
	}

	/**
	 * Candidates are read in reverse, least specific first, so later puts from more specific files
	 * overwrite earlier ones. Assets are read fully before the skin folder, so any skin value
	 * overrides every asset value for the same key.
	 */
	private void loadStringsMap(Context context) {
		stringsMap = new HashMap<>();
		InputStream inputStream = null;
		ArrayList<FileInfo> possibleFiles = getPossibleFiles(context, stringsFileName, null);
		for (int i = possibleFiles.size() - 1; i >= 0; i--) {
			inputStream = getFileFromAssets(context, possibleFiles.get(i).value);
			if (inputStream != null) {
				parseStringsJSON(readStreamToString(inputStream));
			}
		}

		for (int i = possibleFiles.size() - 1; i >= 0; i--) {
			inputStream = null;
			if (hasSkinFolderPath()) {
				inputStream = getFileFromUnzippedFolder(context, possibleFiles.get(i).value);
			}
			if (inputStream != null) {
				parseStringsJSON(readStreamToString(inputStream));
			}	
		}
	}

	/**
	 * Only string values are kept, and other JSON types are dropped. Malformed JSON is logged, and
	 * entries from earlier files remain.
	 */
	private void parseStringsJSON(String stringsJSON) {
		try {
			JSONObject pairsObj = new JSONObject(stringsJSON);
			Iterator<String> keys = pairsObj.keys();
			while (keys.hasNext()) {
				Object key = keys.next();
				if (key instanceof String) {
					Object stringValue = pairsObj.get((String) key);
					if (stringValue instanceof String) {
						stringsMap.put((String) key, (String) stringValue);
					}
				}
			}
		} catch (JSONException jsonException) {
			RaveLog.e(TAG, jsonException.getMessage(), jsonException);
		}
	}

	/**
	 * One candidate path with the scale density of the suffix that produced it.
	 */
	private static final class FileInfo {

		private final int density;
		private final String value;

		private FileInfo(int density, String value) {
			this.density = density;
			this.value = value;
		}

		@Override
		public String toString() {
			return "FileInfo{" +
					"value='" + value + '\'' +
					'}';
		}
	}

	/**
	 * A file-name suffix (orientation plus scale marker) with its scale density.
	 */
	private static final class SuffixInfo {

		private final int density;
		private final String value;

		private SuffixInfo(int density, String value) {
			this.density = density;
			this.value = value;
		}
	}

	/**
	 * A scale factor with its marker, "" below the maximum scale.
	 */
	private static final class ScaleInfo {

		private final int density;
		private final String value;

		private ScaleInfo(int density, String value) {
			this.density = density;
			this.value = value;
		}
	}

	/**
	 * An opened candidate: the live stream, the matched path, its scale density for loadImage, and
	 * where it came from.
	 */
	private static final class FileLoadingResult {

		private final InputStream inputStream;
		private final int density;
		private final String fileName;
		private final boolean isFromAssets;

		private FileLoadingResult(InputStream inputStream, String fileName, int density, boolean isFromAssets) {
			this.inputStream = inputStream;
			this.density = density;
			this.fileName = fileName;
			this.isFromAssets = isFromAssets;
		}
	}

	/**
	 * Lines are joined without separators, which is harmless for JSON. Read errors are logged and
	 * return what was read so far.
	 */
	private static String readStreamToString(InputStream in) {
		InputStreamReader inputStreamReader = new InputStreamReader(in);
		BufferedReader reader = new BufferedReader(inputStreamReader);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException ioException) {
			RaveLog.e(TAG, ioException.getMessage(), ioException);
		}
		return sb.toString();
	}

	/**
	 * Any value other than landscape, including the initial -1, maps to "_portrait".
	 */
	private static String getOrientationStr(int orientation) {
		return orientation == Configuration.ORIENTATION_LANDSCAPE
				? orientationIndentificatorDelimiter + landscape
				: orientationIndentificatorDelimiter + portrait;
	}
}
