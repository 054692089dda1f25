package com.melvofen.globehydrology;

import static com.melvofen.globehydrology.AppTestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import com.melvofen.globehydrology.activity.Melvofen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExperienceTest {

    @Test
    public void firstStartWalksTheChooserAndListsTheExercises() {
        Melvofen activity = startMelvofen().get();
        assertEquals(java.util.Arrays.asList("Freshwater", "Seawater"), buttonTexts(ShadowDialog.getLatestDialog()));
        chooseExperience("Freshwater", "Chemistry", "River Chemistry");
        ListView list = (ListView) activity.findViewById(R.id.exercise_list_view);
        waitFor("the exercises", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }
}
