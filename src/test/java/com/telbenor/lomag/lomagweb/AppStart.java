package com.telbenor.lomag.lomagweb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start: MainActivity under Robolectric, connected to the database stand-in (the one started by
 * the README's command when -Dstandin.port is given, else one in-process). It goes through start-up, automatic
 * login and warehouse choice to the main menu, printing each screen's text and saving a screenshot of it in
 * target/screens. Run by name only: mvn test -Dtest=AppStart -Dstandin.port=1433
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        saveConnection();
        launch();
        show("1-start-up");
        waitForFragment(com.telbenor.lomag.lomagweb.fragments.WarehouseSelectionFragment.class);
        waitFor("warehouses", () -> ((android.widget.ListView) view(R.id.listViewWarehouseSelection)).getChildCount() > 0);
        show("2-warehouse-selection");
        toMainMenu();
        show("3-main-menu");
    }

    private void show(String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("=== " + name + " ===" + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
