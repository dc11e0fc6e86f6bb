/*
 * Holds a font's face name, style bits, size and colour, converts a packed red-green-blue value to
 * an Android colour, and builds a Typeface. Face names pass through a static table of FontMapEntry
 * records, filled once when the class loads, which swaps names Android may not know for generic
 * families. Instances are Parcelable, and writeToParcel and the Parcel constructor must share one
 * field order.
 */
package com.pelrara.noteslib;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Data class that represents a font.
 */
public class NEMFont implements Parcelable
{
    /**
     * The FontListener interface is used by objects that need to set the font.
     */
    public interface FontListener
    {
        /**
         * Method to establish a font
         *
         * @param font The font to set.
         */
        void setFont(NEMFont font);
    }

    /**
     * Maps one face name to a generic family. Mode 0x00 always substitutes. Mode 0x01 asks for a
     * one-time probe, after which mode becomes 0x00 if the font is missing, or 0x02 to keep the
     * name as given.
     */
    private static class FontMapEntry
    {
        final String name;
        final String substitute;
        int mode;

        FontMapEntry(String name, String substitute, int mode)
        {
            this.name = name;
            this.substitute = substitute;
            this.mode = mode;
        }

        String resolveSubstitute(String inputName)
        {
            String result = null;
            if (inputName.equalsIgnoreCase(this.name))
            {
                if ((mode & 0x01) == 0x01)
                {
                    Typeface fallback = Typeface.defaultFromStyle(Typeface.NORMAL);
                    Typeface test = Typeface.create(inputName, Typeface.NORMAL);
                    // A face Android cannot find comes back as the default normal typeface, so
                    // equality means the font is missing; the result is stored in mode and never
                    // probed again.
                    if (test.equals(fallback))
                        mode = 0x00;
                    else
                        mode = 0x02;
                }

                if ((mode & 0x02) == 0x02)
                    result = inputName;
                else
                    result = this.substitute;
            }


            return result;
        }
    }

    /**
     * Keyed by exact name, but resolveFace scans the values and matches ignoring case.
     */
    private static final Map<String, FontMapEntry> fontMaps = new HashMap<>();
    public static final Creator<NEMFont> CREATOR = new Creator<NEMFont>()
    {
        @Override
        public NEMFont createFromParcel(Parcel source)
        {
            return new NEMFont(source);
        }

        @Override
        public NEMFont[] newArray(int size)
        {
            return new NEMFont[size];
        }
    };
    /**
     * Style 0, colorref 0 (opaque black), size 13.
     */
    public static final NEMFont DEFAULT = new NEMFont("Default User Interface", 0, 0, 13);

    private static void addFontAlias(String logFontFace, String fontfamily)
    {
        addFontMapping(logFontFace, fontfamily, 0x00);
    }

    private static void addFontMapping(String logFontFace, String fontfamily, int mode)
    {
        // Empty names, such as an empty string resource, are logged and skipped; a name added
        // twice keeps the later entry.
        if (TextUtils.isEmpty(logFontFace))
            Trace.finerIfEnabled("NEMFont::addFontMap", "Got an empty name for map " + fontfamily);
        else
            fontMaps.put(logFontFace, new FontMapEntry(logFontFace, fontfamily, mode));
    }

    String face;
    int style;
    int size;
    int color;

    static
    {
        addFontAlias("Default Monospace", "monospace");
        addFontAlias("Default Sans Serif", "sans-serif");
        addFontAlias("Default Serif", "serif");
        addFontAlias("Script", "cursive");
        addFontMapping("Courier", "monospace", 0x01);
        addFontMapping("Courier New", "serif-monospace", 0x01);
        addFontAlias("Fixedsys", "serif-monospace");

        addFontMapping("Times New Roman", "serif", 0x01);
        addFontMapping("Lucida Calligraphy", "cursive", 0x01);

        //define multi-language font maps
        String systemLangCode = Locale.getDefault().getLanguage();
        // Non-English systems also map three localized face names read from string resources.
        if (!systemLangCode.equals(Locale.ENGLISH.getLanguage()))
        {
            NotesLib lib = NotesLib.getInstance();
            addFontAlias(lib.getStringResource("35091"), "serif");
            addFontAlias(lib.getStringResource("35092"), "sans-serif");
            addFontAlias(lib.getStringResource("35095"), "monospace");
        }
    }


    public NEMFont()
    {
    }

    @Keep
    public NEMFont(String face, int style, int colorref, int size)
    {
        // colorref keeps red in the low byte and blue in the high byte
        this.face = face;
        this.style = style;
        this.size = size;
        // Example: colorref 0x00FF8000 gives red 0x00, green 0x80 and blue 0xFF, with alpha always
        // 0xff.
        color = Color.argb(0xff, colorref & 0xff, (colorref >> 8) & 0xff, (colorref >> 16) & 0xff);
    }

    /**
     * Reads size before style, the order writeToParcel uses, not the constructor's argument order.
     */
    public NEMFont(Parcel in)
    {
        this.face = in.readString();
        this.size = in.readInt();
        this.style = in.readInt();
        this.color = in.readInt();
    }

    public static NEMFont getDefault()
    {
        return DEFAULT;
    }

    private String resolveFace(String inputName)
    {
        String result = inputName;
        // Scans every entry so the match can ignore case; a name that matches none is returned
        // unchanged.
        for (FontMapEntry entry : fontMaps.values())
        {
            String substitute = entry.resolveSubstitute(inputName);
            if (substitute != null)
            {
                result = substitute;
                break;
            }
        }
        return result;
    }

    public Typeface createTypeface()
    {
        int type = getStyle();
        // Only the low two bits count, and they match Typeface's NORMAL 0, BOLD 1, ITALIC 2 and
        // BOLD_ITALIC 3, so style 0x05 gives BOLD.
        switch (type & 0x03)
        {
            case Typeface.BOLD:
                type = Typeface.BOLD;
                break;
            case Typeface.ITALIC:
                type = Typeface.ITALIC;
                break;
            case Typeface.BOLD_ITALIC:
                type = Typeface.BOLD_ITALIC;
                break;
            default:
                type = Typeface.NORMAL;
                break;
        }

        String resolved = resolveFace(face);
        return Typeface.create(resolved, type);
    }

    public int getStyle()
    {
        return style;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("NEMFont: ");
        builder.append("size=");
        builder.append(size);
        builder.append(",style=");
        builder.append(style);
        builder.append(",color=");
        builder.append(color);
        builder.append(",face=");
        builder.append(face);
        return builder.toString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Field order must match NEMFont(Parcel).
        out.writeString(face);
        out.writeInt(size);
        out.writeInt(style);
        out.writeInt(color);
    }
}
