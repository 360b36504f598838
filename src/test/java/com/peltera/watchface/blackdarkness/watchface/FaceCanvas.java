/*
 * Reads back what a DrawWatchFace has drawn, through Robolectric's legacy canvas shadow. of()
 * pulls the face's private "canvas" field by reflection and extracts its shadow, and texts() walks
 * that shadow's text history by index, so tests can count draws or match the strings a face wrote.
 */
package com.peltera.watchface.blackdarkness.watchface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test helper: reads back what a face drew on its canvas (Robolectric's legacy graphics). */
public class FaceCanvas {

    public static ShadowLegacyCanvas of(DrawWatchFace face) throws ReflectiveOperationException {
        Field canvas = DrawWatchFace.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        return Shadow.extract(canvas.get(face));
    }

    public static List<String> texts(DrawWatchFace face) throws ReflectiveOperationException {
        ShadowLegacyCanvas canvas = of(face);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }
}
