/*
 * Shows the stored tasks that the current user created, matched by author name, with a no-data
 * layout and an image loaded by Glide. onCreateView calls loadTasks once with no search text.
 * loadTasks builds a TaskListModel for each row and keeps the row either by title prefix when
 * search text is given, or by from_user_name equal to getName(). It then sets a new
 * TaskListAdapter on the list. The two cursor fields are each opened and closed inside the method
 * that uses them. A failure during loading is shown as a toast and stored in error.
 */
package com.cytalin.opsmanager.Task.Fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Task.Adapters.TaskListAdapter;
import com.cytalin.opsmanager.Task.Models.TaskListModel;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentStatusTracking extends Fragment {

    private Button assignTaskFormPageOpenButton;

    /**
     * Holds the message of the last exception caught in loadTasks.
     */
    public String error;
    private DBHandler dbHandler;
    /**
     * Each cursor is opened and closed within one method call, in loadTasks and getName
     * respectively.
     */
    private Cursor taskCursor, userCursor;

    ProgressBar listProgress;
    LinearLayout listLaytout;
    TextView search;
    DataLoader dataLoader;
    EditText searchText;
    public FragmentStatusTracking() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_status_tracking, container, false);

        // Glide Loading Image
        String imageUrl = "https://cdn-icons-png.flaticon.com/512/7486/7486754.png";
        ImageView imgView = view.findViewById(R.id.nodataImage);
        dbHandler = new DBHandler(getContext());
        // This local ListView, not the LinearLayout field with the same name, is the one loadTasks
        // fills.
        ListView listLaytout = view.findViewById(R.id.listView);
        LinearLayout noData = view.findViewById(R.id.no_data_layout);

        // Glide loads the image asynchronously and shows ic_attachment_icon while it loads.
        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.ic_attachment_icon)
                .into(imgView);

        // Load data directly from database
        loadTasks(noData, null, listLaytout);

        return view;
    }




    /**
     * Reads task_lists, sets the no-data layout, keeps the matching rows and installs a fresh
     * adapter on listLayout. The try/finally makes sure taskCursor is closed even when a step
     * throws.
     */
    private void loadTasks(LinearLayout noData, String searchText, ListView listLayout) {
        try {
            ArrayList<TaskListModel> taskLists = new ArrayList<>();

            if (taskLists != null) {
                taskLists.clear();
            }

            ArrayList<HashMap<String, String>> dataHashMap = new ArrayList<>();

            taskCursor = dbHandler.getDataFromTable("task_lists", 200);
            // Visibility here depends on the total number of rows read, not on how many rows pass
            // the filters below.
            if (taskCursor.getCount()<1){
                noData.setVisibility(View.VISIBLE);
            }else{
                noData.setVisibility(View.GONE);
            }

            if (taskCursor != null && taskCursor.moveToFirst()) {
                do {
                    // Extract task details from the cursor
                    String created_at = taskCursor.getString(taskCursor.getColumnIndexOrThrow("created_at"));
                    String updated_at = taskCursor.getString(taskCursor.getColumnIndexOrThrow("updated_at"));
                    int from_user = taskCursor.getInt(taskCursor.getColumnIndexOrThrow("from_user"));
                    int to_user = taskCursor.getInt(taskCursor.getColumnIndexOrThrow("to_user"));
                    int status = taskCursor.getInt(taskCursor.getColumnIndexOrThrow("status"));
                    String title = taskCursor.getString(taskCursor.getColumnIndexOrThrow("title"));
                    String link_if_any = taskCursor.getString(taskCursor.getColumnIndexOrThrow("link_if_any"));
                    String given_deadline = taskCursor.getString(taskCursor.getColumnIndexOrThrow("given_deadline"));
                    String deadline_time = taskCursor.getString(taskCursor.getColumnIndexOrThrow("deadline_time"));
                    String desc = taskCursor.getString(taskCursor.getColumnIndexOrThrow("description"));
                    String from_user_name = taskCursor.getString(taskCursor.getColumnIndexOrThrow("from_user_name"));
                    String to_user_name = taskCursor.getString(taskCursor.getColumnIndexOrThrow("to_user_name"));
                    String file_links = taskCursor.getString(taskCursor.getColumnIndexOrThrow("file_links"));
                    int id = taskCursor.getInt(taskCursor.getColumnIndexOrThrow("task_id"));
                    int priority = taskCursor.getInt(taskCursor.getColumnIndexOrThrow("priority"));

                    // Get group_id (may be null for existing tasks)
                    String groupId = null;
                    try {
                        // getColumnIndex returns -1 when group_id is absent, leaving groupId null,
                        // and the surrounding catch ignores any failure here.
                        int groupIdIndex = taskCursor.getColumnIndex("group_id");
                        if (groupIdIndex >= 0 && !taskCursor.isNull(groupIdIndex)) {
                            groupId = taskCursor.getString(groupIdIndex);
                        }
                    } catch (Exception e) {
                        // group_id column might not exist in older database versions
                    }

                    // Create a TaskListModel object and add it to the list
                    TaskListModel task = new TaskListModel(
                            created_at, updated_at, from_user, to_user, title, desc,
                            link_if_any, given_deadline, deadline_time,
                            from_user_name, to_user_name, status, file_links, id, priority, groupId
                    );

                    // Search text uses a case-insensitive prefix test. For example, "rep" matches
                    // "Report Q1" but not "Monthly Report".
                    if (searchText != null) {
                        if(title.toLowerCase().startsWith(searchText.toLowerCase()))
                            taskLists.add(task);
                    } else {
                        // getName runs once per row, opening and closing a user cursor each time.
                        // When it returns an empty string, only tasks with an empty from_user_name
                        // are kept.
                        if(from_user_name.equals(getName())){
                            taskLists.add(task);
                        }
                    }
                } while (taskCursor.moveToNext());
            }

            // A new adapter is built on each call and replaces the previous one on the list.
            TaskListAdapter adapter = new TaskListAdapter(
                    getContext(),
                    taskLists,
                    getParentFragmentManager()
            );

            listLayout.setAdapter(adapter);

            // Set click listener for list items
            listLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });

        } catch (Exception e) {
            // The exception message is both shown to the user and kept in error.
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            this.error = e.getMessage();
        } finally {
            if (taskCursor != null) taskCursor.close();
        }
    }
    // Get the current user's name
    public String getName(){
        // Starts empty, so an empty string is returned when there is no user row or reading fails.
        String name = "";
        try {
            // Only the first row's name column is used.
            userCursor = dbHandler.getDataFromTable("app_user", null);
            if (userCursor != null && userCursor.moveToFirst()) {
                // Logs the row count at error level whenever a user row is found.
                Log.e("DBhandler", String.valueOf(userCursor.getCount()));
                name = userCursor.getString(userCursor.getColumnIndexOrThrow("name"));
            } else {
                Log.e("DBhandler", "Cursor is null or empty");
            }

        } catch (Exception e) {
            Log.e("HomeActivity User Retrieve", "Error retrieving data from the database", e);
            Toast.makeText(getContext(), "Error retrieving user data: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (userCursor != null) userCursor.close();
        }
        return name;
    }

}
