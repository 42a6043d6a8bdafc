/*
 * Shows the selected server's program languages in a single-choice list and ends with the tapped
 * language's code. The server and the current language come as intent extras. codes and the shown
 * names are filled in the same order, so a row position indexes codes directly. With no matching
 * server the list is empty.
 */
package settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.meldetec.rutando.visitaTarazona.R;

import java.util.ArrayList;

import app.download.ServerManager;
import app.download.SessionManager;
import app.program.ServerProgramSet;
import language.LanguageConfig;

/**
 * Lists the languages of the server's programs and returns the chosen code as "language".
 */
public class LanguageActivity extends Activity {

    private final ArrayList<String> codes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.language_title);

        // The default extra is compared with the shown names, not the codes, to decide which row
        // starts checked.
        String current = getIntent().getStringExtra("com.meldetec.rutando.JGSelectLanguageActivity.default");
        ServerManager server = SessionManager.getInstance().findChannel(getIntent().getStringExtra("com.meldetec.rutando.JGSelectLanguageActivity.server"));
        ArrayList<String> names = new ArrayList<>();
        int checked = -1;
        if (server != null) {
            ServerProgramSet programs = server.getProjectData();
            for (String code : programs.getLanguages()) {
                LanguageConfig config = programs.getLanguageConfig(code);
                // A language with no LanguageConfig is shown by its code.
                String name = (config != null) ? config.getName() : code;
                if (name.equals(current)) {
                    checked = names.size();
                }
                codes.add(code);
                names.add(name);
            }
        }

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // When no name matched, no row starts checked.
        if (checked >= 0) {
            list.setItemChecked(checked, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The code goes back to the caller under the "language" extra; leaving without a
                // tap sets no result here.
                setResult(RESULT_OK, new Intent().putExtra("language", codes.get(position)));
                finish();
            }
        });
        setContentView(list);
    }
}
