/*
 * Html tag handler that makes the text inside a custom tag clickable and passes that text to a
 * listener. The tag defaults to "sgl" and is matched without regard to case; other tags are
 * ignored. On the opening tag it leaves a zero-width marker span at the end of the output. On the
 * closing tag it finds the latest marker, removes it, and covers the text added since with a new
 * clickable span.
 */
package com.solmero.snapdragon.glance.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;

import org.xml.sax.XMLReader;

public class GlanceHtmlTagHandler implements Html.TagHandler {
    private GlanceHtmlTagClickedListener clickedListener;
    
    private static final String DEFAULT_TAG = "sgl";
    
    public interface GlanceHtmlTagClickedListener {
        public void htmlTagClicked(View v, String text);
    }
    
    private final String tag;
    private String tagContent;
    
    public GlanceHtmlTagHandler(GlanceHtmlTagClickedListener clickedListener) {
        this(DEFAULT_TAG, clickedListener);
    }
    
    public GlanceHtmlTagHandler(String tag, GlanceHtmlTagClickedListener clickedListener) {
        this.tag = tag;
        this.clickedListener = clickedListener;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase(this.tag)) {
            processTag(opening,output);
        }
    }

    private void processTag(final boolean opening,final Editable output) {

        // each span reports its own element's text
        final StringBuilder content = new StringBuilder();
        // The span made for an opening tag serves only as the marker and is removed later, so its
        // text stays empty.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override public void onClick(View widget) {
                if (clickedListener != null) {
                    clickedListener.htmlTagClicked(widget, content.toString());
                }
            }
        };
        
        int len = output.length();
        
        if(opening) {
            output.setSpan(clickableSpan, len, len, Spannable.SPAN_MARK_MARK);
        } else {
            Object obj = getClosing(output, ClickableSpan.class);
            int where = output.getSpanStart(obj);
            output.removeSpan(obj);
            
            // An element with no text gets no clickable span.
            if (where != len) {
                // tagContent keeps only the text of the element closed most recently.
                tagContent  = output.subSequence(where, len).toString();
                content.append(tagContent);

                output.setSpan(clickableSpan, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Searches from the end, so the most recently opened marker is returned and nested tags pair
     * innermost first; returns null when no marker exists.
     */
    private static Object getClosing(Editable text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        
        if (objs.length == 0) {
            return null;
        }
        
        for (int i = objs.length; i > 0; i--) {
            // Flags must equal SPAN_MARK_MARK exactly, so clickable spans already attached as
            // exclusive spans are skipped.
            if(text.getSpanFlags(objs[i-1]) == Spannable.SPAN_MARK_MARK) {
                return objs[i-1];
            }
        }
        
        return null;
    }
}
