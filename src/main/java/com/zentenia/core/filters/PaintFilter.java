/*
 * Filter named "paint" with a single string parameter, path, which onSetParams reads from the
 * inherited params map and convertToJSON writes back out as a one-entry params array.
 */
package com.zentenia.core.filters;

import android.graphics.Bitmap;

import com.zentenia.core.Filter;

import java.util.Map;

public class PaintFilter extends Filter{

    private static final long serialVersionUID = 1L;


    /**
     * Starts as an empty string so convertToJSON has a string to escape before any path has been
     * set.
     */
    private String path="";

    public PaintFilter()
    {
        filterName = "paint";
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String newPath)
    {
        path = newPath;
    }

    @Override
    protected void onSetParams()
    {
        for (Map.Entry<String, String> e: params.entrySet())
        {
            String key = e.getKey();
            String value = e.getValue();

            // Other keys are ignored, and when "path" is absent the current path stays unchanged.
            if (key.equals("path"))
            {
                path = value;
            }
        }
    }

    @Override
    public String convertToJSON()
    {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled again. For example, path a"b yields
        // {"type":"paint","params":[{"name":"path","value":"a\"b"}]}.
        String res = "{";
        res+="\"type\":\""+ filterName +"\",";
        res+="\"params\":[";
        res+="{";
        res+="\"name\":\"path\",";
        // A quote or backslash in the path is escaped so the JSON string reads back the same.
        res+="\"value\":\"" + path.replace("\\", "\\\\").replace("\"", "\\\"") +"\"";
        res+="}";
        res+="]";
        res+="}";

        return res;
    }

    @Deprecated
    private static native void nativeProcessing(Bitmap bmp, int position, int hueOffset, int saturation);

    @Override
    public boolean hasNativeProcessing()
    {
        return false;
    }

}
