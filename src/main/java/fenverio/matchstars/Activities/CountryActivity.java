/*
 * Lets the user pick which countries to include. The country list is fetched from the server, and
 * entries are pre-checked from the stored countries, or all of them when the stored select-all
 * flag is set. The check-all box and the adapter keep each other in step through two listeners.
 * Confirm writes the selection back to the session.
 */
package fenverio.matchstars.Activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import fenverio.matchstars.Adapters.CountryRecyclerViewAdapter;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.servico.UserAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

public class CountryActivity extends BaseActivity {
  private SessionManager sessionManager;
  private CountryRecyclerViewAdapter adapter;
  private ProgressBar progress;
  private CheckBox checkAll;

  /**
   * A user toggle of the box applies to the whole adapter and is saved to preferences.
   */
  CompoundButton.OnCheckedChangeListener selectAllListerner = (compoundButton, isChecked) -> {
    reconfigureList(isChecked, true);
  };

  OnSelectDeselectItemListener listener = new OnSelectDeselectItemListener() {
    @Override
    public void onSelectDeselectItem(boolean hasItemSelected) {
      if (hasItemSelected) {
        if (adapter.areAllTrue()) {
          checkAll.setChecked(true);
        }
      } else {
        setCheckAllWithOutListener(false);
      }

    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_country_list);
    sessionManager = new SessionManager();
    RecyclerView recyclerView = findViewById(R.id.list);
    progress = findViewById(R.id.progressBar_cyclic);
    progress.setVisibility(View.VISIBLE);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    UserAPI.INSTANCE.getCountries((values, error) -> {
      String[] selectedFromPreferences;
      if (error == null) {
        selectedFromPreferences = sessionManager.getCountriesList();

        // Runs parallel to values: checked[i] belongs to values[i].
        boolean[] checked = new boolean[values.length];
        Arrays.fill(checked, false);
        boolean selectAll = sessionManager.getCountryPrefs();

        if (selectAll) {
          Arrays.fill(checked, true);
          // The adapter is still null at this point, so only the box and the stored flag change.
          setCheckAllWithOutListener(true);
        } else {
          for (String selectedString : selectedFromPreferences) {
            // binarySearch assumes values arrive sorted in ascending order. Stored names not found
            // give a negative position and are skipped.
            int pos = Arrays.binarySearch(values, selectedString);
            if (pos >= 0) {
              checked[pos] = true;
            }
          }
        }

        adapter = new CountryRecyclerViewAdapter(values, checked, selectAll, listener);
        recyclerView.setAdapter(adapter);
        progress.setVisibility(View.GONE);
      } else {
        progress.setVisibility(View.GONE);
        // On error the list is empty. The check box mirrors the stored select-all preference.
        // adapter stays null, so confirm does not overwrite the stored countries.
        recyclerView.setAdapter(new CountryRecyclerViewAdapter(new String[0], new boolean[0], true, listener));
        setCheckAllWithOutListener(sessionManager.getCountryPrefs());
      }

      return Unit.INSTANCE;
    });
    checkAll = findViewById(R.id.checkBoxSelectAll);
    checkAll.setOnCheckedChangeListener(selectAllListerner);
  }

  public void btnConfirmClick(View view) {
    if (adapter != null) {
      List<String> list = new ArrayList<>();
      // Select-all is stored as the single entry "all" instead of listing every country.
      if (adapter.isSelectedAll()) {
        list.add("all");
      } else {
        for (int i = 0; i < adapter.getItemCount(); i++) {
          if (adapter.getChecked()[i]) {
            list.add(adapter.getmValues()[i]);
          }
        }
      }
      sessionManager.setCountriesList(list);

      finish();
    }
  }

  public void setCheckAllWithOutListener(boolean check) {
    checkAll.setOnCheckedChangeListener(null);
    checkAll.setChecked(check);
    // Passes false for saveToPreferences, unlike a user toggle of the box.
    reconfigureList(check, false);
    checkAll.setOnCheckedChangeListener(selectAllListerner);
  }

  public void reconfigureList(boolean check, boolean saveToPreferences) {
    if (adapter != null) {
      adapter.setSelectAll(check, saveToPreferences);
    }
    // The select-all flag is stored even when the adapter is null.
    sessionManager.setCountryPrefs(check);
  }

  public interface OnSelectDeselectItemListener {
    public void onSelectDeselectItem(boolean hasItemSelected);
  }
}
