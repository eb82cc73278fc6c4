/*
 * Maps an HPFile to a drawable icon ID from its extension and derives simple type checks from that
 * mapping. initialize must run once with Resources first: it fills a static extension-to-icon
 * table from string-array resources, and until then every non-directory maps to the generic icon.
 * isImageFile and isVideoFile compare the chosen icon ID, so the table alone decides those
 * categories. Streamability uses its own fixed extension set instead.
 */
package net.qualelia.androidfree;

import android.content.res.Resources;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import net.qualelia.androidfree.sharelib.HPFile;

/**
 * This class inspects an HPFile (or, more practically, its file extension)
 * and figures out what kind of icon should represent this file.
 */
public class HPFileTypeDetector {
    /**
     * Shared by the whole process and keyed by lowercase extension.
     */
    private static final HashMap<String, Integer> FILE_TYPE_ICONS =
            new HashMap<String, Integer>();
    /**
     * Set only after every array is registered, so later initialize calls do no work.
     */
    private static boolean fileTypeLookupInitialized = false;

    /// Lookup of file extensions that can be streamed.
    private static final HashSet<String> STREAMABLE_EXTENSIONS =
            new HashSet<String>(Arrays.asList(new String [] { "mp3", "m4a" }));

    private static void registerFileTypePair(Resources res, int icon,
            int extensionsArray) {
        String [] extensions = res.getStringArray(extensionsArray);

        for (String ext : extensions) {
            // Keys are lowercased so lookups match regardless of case. An extension listed in
            // several arrays keeps the icon of the last registration, because put replaces the
            // earlier value.
            FILE_TYPE_ICONS.put(ext.toLowerCase(), icon);
        }
    }

    private static void initFileTypeLookup(Resources res) {
        if (!fileTypeLookupInitialized) {
            // Order matters for shared extensions: one listed in both fileEndingImage and
            // fileEndingVideo ends up with the video icon, since video is registered later.
            registerFileTypePair(res, R.drawable.file_image,
                    R.array.fileEndingImage);
            registerFileTypePair(res, R.drawable.file_doc,
                    R.array.fileEndingWebText);
            registerFileTypePair(res, R.drawable.file_generic,
                    R.array.fileEndingPackage);
            registerFileTypePair(res, R.drawable.file_wdoc,
                    R.array.fileEndingDOC);
            registerFileTypePair(res, R.drawable.file_ppt,
                    R.array.fileEndingPPT);
            registerFileTypePair(res, R.drawable.file_xls,
                    R.array.fileEndingXLS);
            registerFileTypePair(res, R.drawable.file_pdf,
                    R.array.fileEndingPDF);
            registerFileTypePair(res, R.drawable.file_audio,
                    R.array.fileEndingAudio);
            registerFileTypePair(res, R.drawable.file_video,
                    R.array.fileEndingVideo);

            fileTypeLookupInitialized = true;
        }
    }

    /**
     * Initializes this class so that calls to other static methods
     * do not need a Resources argument. Uses the specified Resources
     * object to lookup and cache the list of file types and icons.
     */
    public static void initialize(Resources res) {
        initFileTypeLookup(res);
    }

    /**
     * Given a specified HPFile object, returns the resource ID
     * of a drawable icon that should be used to represent this file.
     */
    public static int getFileTypeImage(HPFile file) {
        int icon;

        if (file.isDirectory()) {
            icon = R.drawable.folder;
        } else {
            // The result of FileUtils.getExtension is lowercased, so it must not be null.
            String extension = FileUtils.getExtension(file.getPath());
            Integer iconId = FILE_TYPE_ICONS.get(extension.toLowerCase());

            // An extension with no entry, or any file looked up before initialize, falls back to
            // file_generic.
            if (iconId == null) {
                icon = R.drawable.file_generic;
            } else {
                icon = iconId.intValue();
            }
        }

        return icon;
    }

    public static boolean isVideoFile(HPFile file) {
        return (getFileTypeImage(file) == R.drawable.file_video);
    }

    public static boolean isImageFile(HPFile file) {
        return (getFileTypeImage(file) == R.drawable.file_image);
    }

    public static boolean isStreamableAudioFile(HPFile file) {
        // Unlike getFileTypeImage, this lookup does no lowercasing, so only an exact "mp3" or
        // "m4a" from getBareExtension matches. A null extension counts as not streamable.
        String extension = FileUtils.getBareExtension(file.getPath());
        return (extension != null) && STREAMABLE_EXTENSIONS.contains(extension);
    }
}
