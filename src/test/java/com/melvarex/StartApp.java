package com.melvarex;

import com.melvarex.lemondedumulticoque.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The start command (see README): the stand-in kiosk server, then the launcher under Robolectric, which goes
 * on to the main screen; once the home screen has loaded the server's data, its picture is written to
 * target/home.png (its whole scrolled page to target/home-full.png) and its visible texts are printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = AppHarness.launch();
        int[] last = {-1};
        long[] stableSince = {System.currentTimeMillis()};
        AppHarness.runUntil(() -> {
            int count = AppHarness.visibleTexts(main.getWindow().getDecorView()).size();
            if (count != last[0]) {
                last[0] = count;
                stableSince[0] = System.currentTimeMillis();
            }
            // more than the toolbar title and the five tabs: the overview's modules have come
            return count > 6 && System.currentTimeMillis() - stableSince[0] > 3000;
        }, 30000);
        AppHarness.screenshot(main, "target/home.png");
        AppHarness.scrolledContentShot(main.getWindow().getDecorView(), "target/home-full.png");
        List<String> texts = AppHarness.visibleTexts(main.getWindow().getDecorView());
        System.out.println("== home screen written to target/home.png, its whole scrolled page to target/home-full.png; visible texts:");
        texts.forEach(t -> System.out.println("  " + t.replace('\n', ' ')));
    }
}
