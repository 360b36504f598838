/*
 * Plain JUnit tests, without Robolectric, for the weather text helpers. ConvertCondition maps an
 * OpenWeather condition id to an icon code, and StringFormater.capitalize title-cases a
 * description.
 */
package com.peltera.watchface.blackdarkness.weather.OpenWeather;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OpenWeatherTextTest {

    @Test
    public void conditionIdsMapToIconCodes()
    {
        assertEquals(11, ConvertCondition.ConvertConditionResult(500));
        assertEquals(32, ConvertCondition.ConvertConditionResult(800));
    }

    @Test
    public void conditionRangesIncludeBothEndsAndUnknownIdsAreNotShown()
    {
        // Ids sit at or just beyond the ends of ranges, so both ends are covered and each id just
        // outside a range, such as 199, 233 or 505, must give 3200, the code for unknown ids.
        int[][] idAndCode = {{199, 3200}, {200, 4}, {232, 4}, {233, 3200}, {504, 12}, {505, 3200}, {511, 10},
                {521, 11}, {522, 12}, {531, 12}, {602, 41}, {613, 3200}, {620, 5}, {621, 46}, {622, 46}, {771, 15}, {781, 2},
                {801, 44}, {804, 44}, {805, 3200}, {962, 2}, {963, 3200}};
        for (int[] pair : idAndCode) assertEquals("id " + pair[0], pair[1], ConvertCondition.ConvertConditionResult(pair[0]));
    }

    @Test
    public void capitalizeTitleCasesEachWord()
    {
        assertEquals("Heavy Intensity Rain", StringFormater.capitalize("heavy INTENSITY rain"));
    }

    @Test
    public void capitalizeLeavesEmptyTextEmpty()
    {
        // An empty string comes back empty, and a single lowercase letter is uppercased.
        assertEquals("", StringFormater.capitalize(""));
        assertEquals("R", StringFormater.capitalize("r"));
    }
}
