/*
 * Collects a new task's title, description, optional link, priority, start and deadline times,
 * assignees and file attachments, and posts them to the server as multipart form parts through
 * ApiHandler. Assignees come from the member cache in DBHandler; if that cache is empty, the team
 * is fetched from the server once, written into the cache, and loadMembers runs again. A bottom
 * sheet edits a working copy of the selection and copies it into selectedMemberIds only on
 * confirm, after which updateSelectedMembersUI redraws the avatar row. Submission goes to
 * addTaskMultiple when more than one member is chosen and to addTask otherwise. On success the
 * form is cleared, app data is reloaded through DataLoader and DashboardFragment replaces this
 * screen, while isSubmitting and the hidden button block a second submit during the request.
 */
package com.cytalin.opsmanager.Task.Fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.ApiResponse;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.cytalin.opsmanager.Backend.DepartmentTeamResponse;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Team.DepartmentMember;
import com.cytalin.opsmanager.Team.MembersListAdapter;
import com.cytalin.opsmanager.Team.SelectedMembersAdapter;
import com.cytalin.opsmanager.Utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssignTaskFragment extends Fragment {

    /**
     * Log tag for every log call in this fragment, including the full field dump written before
     * each submission.
     */
    private static final String TAG = "MYPA_DIAGNOSTIC";
    // Activity result code for file picking
    private static final int PICK_FILE_REQUEST = 1;

    // SharedPreferences name
    public static final String SHARED_PREFS = "login_token";

    // UI Components
    private EditText taskTitle;
    private EditText taskDescription;
    /**
     * Only a label: the deadline that is sent is read from calendar, and this text is rewritten
     * whenever that calendar changes.
     */
    private EditText taskDeadline;
    /**
     * Label for startCalendar, filled by setDefaultDates and by the date and time pickers.
     */
    private EditText taskStartDate;

    private AppCompatButton assignTaskBtn;
    private LinearLayout attachmentButton;
    /**
     * Shown in place of assignTaskBtn while a request is pending; setSubmittingState swaps the
     * two.
     */
    private ProgressBar loadingIndicator;
    /**
     * Holds one inflated row per entry of fileUris; showAttachment and removeAttachment always
     * change the row and the URI together.
     */
    private LinearLayout attachmentArrayLL;
    /**
     * Shows either the size hint or the running attachment count.
     */
    private TextView attachmentInfo;
    /**
     * Rebuilt from scratch by updateSelectedMembersUI: one avatar per selected id found in the
     * cache, then the plus button that opens the member sheet.
     */
    private LinearLayout assignToContainer;
    /**
     * Made visible when the first attachment row is added and hidden again when the last one is
     * removed.
     */
    private android.widget.HorizontalScrollView attachmentScrollView; // Scrollable
                                                                      // attachments

    // Priority Buttons
    private AppCompatButton priorityHighBtn, priorityMediumBtn, priorityLowBtn;

    // Task Link
    private EditText taskLinkEditText;

    // Data Members
    private final ArrayList<Uri> fileUris = new ArrayList<>();
    /**
     * These three lists run in parallel: the same index refers to the same cached member, and
     * loadMembers clears and refills them together in cursor order.
     */
    private final List<Integer> memberIds = new ArrayList<>();
    private final List<String> memberNames = new ArrayList<>();
    private final List<String> memberAvatars = new ArrayList<>();
    /**
     * Sent verbatim as the priority part; set only through selectPriority, so it is one of "High",
     * "Intermediate" or "Low".
     */
    private String selectedPriority = "High";
    /**
     * The confirmed assignees. Its size picks the endpoint in onAssignTaskClicked, and an empty
     * list fails validation.
     */
    private final List<Integer> selectedMemberIds = new ArrayList<>();

    // Database and Data Loader
    private DBHandler dbHandler;
    /**
     * Used once a task is saved, to reload app data before switching to the dashboard.
     */
    private DataLoader dataLoader;

    // Calendar instances
    private Calendar calendar;
    /**
     * calendar holds the deadline and is the only date sent; startCalendar holds the start time
     * shown in taskStartDate.
     */
    private Calendar startCalendar;

    // State flag to prevent multiple submissions
    private boolean isSubmitting = false;
    /**
     * Set only after a successful team fetch, so an empty cache causes at most one successful
     * server load per fragment instance; a failed fetch leaves it false.
     */
    private boolean teamFetched = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Database, loader and calendars are created here, before onCreateView, because
        // loadMembers reads dbHandler and setDefaultDates writes both calendars.
        super.onCreate(savedInstanceState);
        dbHandler = new DBHandler(getContext());
        dataLoader = new DataLoader(getContext(), dbHandler);
        calendar = Calendar.getInstance();
        startCalendar = Calendar.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Order matters below: views must be bound before listeners are attached, and loadMembers
        // redraws assignToContainer, which initializeUI has just looked up.
        View view = inflater.inflate(R.layout.fragment_assign_task, container, false);
        initializeUI(view);
        setupListeners();
        // Fills the member lists from the cache and may start a one-time server fetch.
        loadMembers();
        // Sets start to now and deadline to two days later, and writes both labels.
        setDefaultDates();
        return view;
    }

    private void initializeUI(View view) {
        // Every view later touched by the fragment is looked up here; a missing id would give null
        // and fail on first use.
        taskTitle = view.findViewById(R.id.taskTitleEditText);
        taskDescription = view.findViewById(R.id.taskDescriptionEditText);
        taskDeadline = view.findViewById(R.id.taskDueDateEditText);
        taskStartDate = view.findViewById(R.id.taskStartDateEditText);
        assignTaskBtn = view.findViewById(R.id.assignTaskButton);
        attachmentButton = view.findViewById(R.id.attachmentButton);
        loadingIndicator = view.findViewById(R.id.form_loading);
        attachmentArrayLL = view.findViewById(R.id.attchmentsArrayLL);
        attachmentInfo = view.findViewById(R.id.attachmentInfo);
        assignToContainer = view.findViewById(R.id.assignToContainer);
        attachmentScrollView = view.findViewById(R.id.attachmentScrollView);

        // Priority Buttons
        priorityHighBtn = view.findViewById(R.id.priorityHighBtn);
        priorityMediumBtn = view.findViewById(R.id.priorityMediumBtn);
        priorityLowBtn = view.findViewById(R.id.priorityLowBtn);

        // Task Link
        taskLinkEditText = view.findViewById(R.id.taskLinkEditText);

        // Set default priority selection
        selectPriority("High", priorityHighBtn);

        // Ensure the progress bar is initially hidden
        loadingIndicator.setVisibility(View.GONE);
    }

    private void setupListeners() {
        // Both date fields use the same date-then-time picker chain; the flag chooses which
        // calendar and label it edits.
        taskDeadline.setOnClickListener(v -> showDateTimePicker(true));
        taskStartDate.setOnClickListener(v -> showDateTimePicker(false));
        assignTaskBtn.setOnClickListener(v -> onAssignTaskClicked());
        attachmentButton.setOnClickListener(v -> openFilePicker());

        // Setup priority button click listeners
        priorityHighBtn.setOnClickListener(v -> selectPriority("High", priorityHighBtn));
        // The middle button's value is "Intermediate", and that string is what the request
        // carries.
        priorityMediumBtn.setOnClickListener(v -> selectPriority("Intermediate", priorityMediumBtn));
        priorityLowBtn.setOnClickListener(v -> selectPriority("Low", priorityLowBtn));
    }

    private void loadMembers() {
        // Clearing first keeps repeated calls, such as the one after a server fetch, from
        // duplicating entries.
        memberIds.clear();
        memberNames.clear();
        memberAvatars.clear();

        // try-with-resources closes the cursor; any exception, such as a missing column from
        // getColumnIndexOrThrow, is logged and the lists keep whatever rows were read before it.
        try (Cursor cursor = dbHandler.getAllMembers()) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    memberIds.add(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                    memberNames.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    memberAvatars.add(cursor.getString(cursor.getColumnIndexOrThrow("profile_url")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading members from DB", e);
        }

        // Runs even when no members are cached, so the plus button is always drawn.
        updateSelectedMembersUI();

        // An empty cache triggers a server fetch, once per fragment. On success that fetch writes
        // the members to the database and calls this method again.
        if (memberIds.isEmpty() && !teamFetched) {
            fetchTeamAndRefresh();
        }
    }

    /**
     * Shows a bottom sheet dialog to manage member selection using the layout
     * bottom_sheet_select_members.xml.
     */
    private void showAllMembersDialog() {
        // The sheet needs at least one cached member; with none it only shows a toast.
        if (memberNames.isEmpty()) {
            Toast.makeText(getContext(), "No members available", Toast.LENGTH_SHORT).show();
            return;
        }

        // requireContext throws if the fragment is no longer attached, so the sheet is only built
        // while the fragment is on screen.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext());
        View bottomSheetView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_select_members, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        // Bind views based on the bottom sheet layout
        AppCompatSpinner departmentSpinner = bottomSheetView.findViewById(R.id.departmentSpinner);
        com.google.android.material.textfield.TextInputEditText searchEdit = bottomSheetView.findViewById(R.id.searchMembers);
        TextView noMembersText = bottomSheetView.findViewById(R.id.noMembersText);
        androidx.recyclerview.widget.RecyclerView selectedRecyclerView = bottomSheetView
                .findViewById(R.id.selectedRecyclerView);
        androidx.recyclerview.widget.RecyclerView membersRecyclerView = bottomSheetView
                .findViewById(R.id.membersRecyclerView);
        ImageView closeButton = bottomSheetView.findViewById(R.id.closeButton);
        AppCompatButton cancelButton = bottomSheetView.findViewById(R.id.cancelButton);
        AppCompatButton confirmButton = bottomSheetView.findViewById(R.id.confirmButton);

        // Grid for selected members chips (4 columns)
        selectedRecyclerView.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(requireContext(), 4));
        // List for members with checkbox
        membersRecyclerView
                .setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(requireContext()));

        // Build department -> members mapping from DB cache
        java.util.Map<String, List<com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem>> departmentData = new java.util.LinkedHashMap<>();
        // The cache is read again here with more columns than loadMembers keeps: designation,
        // availability, status and department.
        try (Cursor cursor = dbHandler.getAllMembers()) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    String designation = cursor.getString(cursor.getColumnIndexOrThrow("designation"));
                    String avatarUrl = cursor.getString(cursor.getColumnIndexOrThrow("profile_url"));
                    String availability = cursor.getString(cursor.getColumnIndexOrThrow("availability"));
                    int memberStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    String memberDept = cursor.getString(cursor.getColumnIndexOrThrow("department"));
                    // A null or blank department is grouped under "Others", so every cached member
                    // lands in some group.
                    if (memberDept == null || memberDept.trim().isEmpty()) memberDept = "Others";

                    // departmentData is a LinkedHashMap, so departments keep the order they are
                    // first seen in the cursor, and that order becomes the spinner order.
                    if (!departmentData.containsKey(memberDept)) {
                        departmentData.put(memberDept, new ArrayList<>());
                    }
                    departmentData.get(memberDept).add(new com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem(
                            id, name, designation, avatarUrl, availability, memberStatus));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading members for bottom sheet from DB", e);
        }

        // Setup department spinner
        List<String> departments = new ArrayList<>(departmentData.keySet());
        ArrayAdapter<String> deptAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, departments);
        departmentSpinner.setAdapter(deptAdapter);

        // Track selected ids and attach adapters
        final java.util.HashSet<Integer> selection = new java.util.HashSet<>(selectedMemberIds);
        // A one-element array lets the lambdas below reach the adapter that is created after them.
        final SelectedMembersAdapter[] selectedAdapterRef = new SelectedMembersAdapter[1];
        selectedAdapterRef[0] = new SelectedMembersAdapter(requireContext(), memberId -> {
            // Remove on chip click
            if (selection.contains(memberId)) {
                selection.remove(memberId);
                // refresh both adapters
                List<com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem> chips = new ArrayList<>();
                for (java.util.Map.Entry<String, List<com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem>> e : departmentData.entrySet()) {
                    for (com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem it : e.getValue()) {
                        if (selection.contains(it.getId())) chips.add(it);
                    }
                }
                if (selectedRecyclerView.getAdapter() instanceof SelectedMembersAdapter) {
                    ((SelectedMembersAdapter) selectedRecyclerView.getAdapter()).setSelected(chips);
                }
                // Notify members list to update checkbox state
                if (membersRecyclerView.getAdapter() instanceof MembersListAdapter) {
                    ((MembersListAdapter) membersRecyclerView.getAdapter()).setSelected(selection);
                }
            }
        });

        final MembersListAdapter[] membersAdapterRef = new MembersListAdapter[1];
        membersAdapterRef[0] = new MembersListAdapter(requireContext(), memberId -> {
            // Toggle selection
            if (selection.contains(memberId)) selection.remove(memberId); else selection.add(memberId);
            if (membersRecyclerView.getAdapter() instanceof MembersListAdapter) {
                ((MembersListAdapter) membersRecyclerView.getAdapter()).setSelected(selection);
            }
            // Update chips
            java.util.LinkedHashMap<Integer, com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem> chipMap = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<String, List<com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem>> e : departmentData.entrySet()) {
                for (com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem it : e.getValue()) {
                    if (selection.contains(it.getId())) chipMap.put(it.getId(), it);
                }
            }
            if (selectedRecyclerView.getAdapter() instanceof SelectedMembersAdapter) {
                ((SelectedMembersAdapter) selectedRecyclerView.getAdapter()).setSelected(new ArrayList<>(chipMap.values()));
            }
        });

        // Both toggle callbacks find the adapters through the RecyclerViews, so they have an
        // effect only once these adapters are attached.
        selectedRecyclerView.setAdapter(selectedAdapterRef[0]);
        membersRecyclerView.setAdapter(membersAdapterRef[0]);

        // Filtering function
        Runnable applyFilter = () -> {
            String selectedDept = (String) departmentSpinner.getSelectedItem();
            // A null text counts as an empty query; the query is trimmed and lower-cased, so " Dev
            // " becomes "dev".
            String query = searchEdit.getText() == null ? "" : searchEdit.getText().toString().trim().toLowerCase(Locale.getDefault());

            List<com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem> base = new ArrayList<>();
            if (selectedDept != null && departmentData.containsKey(selectedDept)) {
                base.addAll(departmentData.get(selectedDept));
            } else {
                for (List<com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem> list : departmentData.values()) {
                    base.addAll(list);
                }
            }
            // Case-insensitive substring match on name or designation: "dev" matches a designation
            // "Developer"; null names or designations never match.
            if (!query.isEmpty()) {
                List<com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem> filtered = new ArrayList<>();
                for (com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem item : base) {
                    if ((item.getName() != null && item.getName().toLowerCase(Locale.getDefault()).contains(query))
                            || (item.getDesignation() != null && item.getDesignation().toLowerCase(Locale.getDefault()).contains(query))) {
                        filtered.add(item);
                    }
                }
                base = filtered;
            }

            // Checkbox state is pushed after the list so rows reflect the working set even after
            // filtering.
            membersAdapterRef[0].setMembers(base);
            membersAdapterRef[0].setSelected(selection);
            if (noMembersText != null) noMembersText.setVisibility(base.isEmpty() ? View.VISIBLE : View.GONE);

            // Update chips
            java.util.LinkedHashMap<Integer, com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem> chipMap = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<String, List<com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem>> e : departmentData.entrySet()) {
                for (com.cytalin.opsmanager.Team.DepartmentMembersAdapter.MemberItem it : e.getValue()) {
                    if (selection.contains(it.getId())) chipMap.put(it.getId(), it);
                }
            }
            selectedAdapterRef[0].setSelected(new ArrayList<>(chipMap.values()));
        };

        // Initial selection in spinner
        if (!departments.isEmpty()) departmentSpinner.setSelection(0);
        applyFilter.run();

        // Wire listeners
        departmentSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Changing department keeps the search text and the working selection, only the
                // visible rows change.
                applyFilter.run();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        if (searchEdit != null) {
            searchEdit.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(android.text.Editable s) {
                    // Runs after every edit, so the list narrows as the user types.
                    applyFilter.run();
                }
            });
        }

        // Buttons
        closeButton.setOnClickListener(v -> bottomSheetDialog.dismiss());
        cancelButton.setOnClickListener(v -> bottomSheetDialog.dismiss());
        confirmButton.setOnClickListener(v -> {
            // Confirm replaces the whole selection; the order comes from HashSet iteration, not
            // from the order of taps.
            selectedMemberIds.clear();
            selectedMemberIds.addAll(selection);
            // Redraws the avatar row before the sheet closes.
            updateSelectedMembersUI();
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.show();
    }

    /**
     * Updates the UI to display the currently selected members' avatars.
     */
    private void updateSelectedMembersUI() {
        // Views are removed and re-added on every call instead of being diffed.
        assignToContainer.removeAllViews();
        for (Integer memberId : selectedMemberIds) {
            // An id not present in the cached lists, for example after the cache was refilled
            // without it, is skipped and gets no avatar.
            int index = memberIds.indexOf(memberId);
            if (index != -1) {
                ImageView memberAvatar = new ImageView(requireContext());
                // 48 is in dp and is scaled by screen density: at density 2.0 each side is 96
                // pixels. The end margin of 8 is in raw pixels.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        (int) (48 * getResources().getDisplayMetrics().density),
                        (int) (48 * getResources().getDisplayMetrics().density));
                params.setMarginEnd(8);
                memberAvatar.setLayoutParams(params);

                // The avatar URL comes from the parallel list at the same index; placeholder and
                // error both show the default user image, so a null or broken URL still shows an
                // icon.
                Glide.with(requireContext())
                        .load(memberAvatars.get(index))
                        .placeholder(R.drawable.user)
                        .error(R.drawable.user)
                        .circleCrop()
                        .into(memberAvatar);

                assignToContainer.addView(memberAvatar);
            }
        }
        // The plus button always goes last, so the row is never empty.
        addPlusButton();
    }

    /**
     * Handles the button click to assign a task. Sets a loading state, gathers all
     * data, and makes the network call.
     */
    private void onAssignTaskClicked() {
        // A tap while a request is in flight is ignored; the button is also hidden during that
        // time.
        if (isSubmitting)
            return;

        // Validation runs before the loading state, so a rejected form leaves the button visible
        // and usable.
        if (!validateFields()) {
            return;
        }

        setSubmittingState(true);

        SharedPreferences sp = requireContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // An absent token yields an empty string, which is still sent with the request.
        String token = sp.getString("token", "");

        // Each text field becomes its own text/plain multipart part.
        RequestBody title = RequestBody
                .create(MediaType.parse("text/plain"), taskTitle.getText().toString());
        RequestBody description = RequestBody
                .create(MediaType.parse("text/plain"), taskDescription.getText().toString());
        RequestBody priority = RequestBody.create(MediaType.parse("text/plain"), selectedPriority);
        String tasklink = taskLinkEditText.getText().toString().trim();
        // The trimmed link is always sent; a blank field produces an empty part rather than no
        // part.
        RequestBody links = RequestBody.create(MediaType.parse("text/plain"), !tasklink.isEmpty() ? tasklink : "");

        // The deadline is formatted as local wall-clock time: four-digit year, two-digit month and
        // day, a literal T, then 24-hour hours and minutes, with no seconds or zone.
        SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
        String deadlineString = apiFormat.format(calendar.getTime());
        RequestBody deadline = RequestBody.create(MediaType.parse("text/plain"), deadlineString);

        // Attachments that cannot be turned into files are left out here without stopping the
        // submission.
        List<MultipartBody.Part> fileParts = buildFileParts();

        // One callback serves both endpoints; the isAdded checks drop results that arrive after
        // the fragment is detached.
        Callback<ApiResponse> apiCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // A form the user has left shows nothing more.
                if (isAdded()) handleApiResponse(response);
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isAdded()) handleApiFailure(t);
            }
        };

        // More than one assignee uses the multiple-member endpoint with the id list; otherwise
        // exactly one remains, since validation rejects an empty list, so get(0) below is valid.
        if (selectedMemberIds.size() > 1) {
            Log.d(TAG, "Multiple members selected");
            Log.d(TAG, "All Data -> " +
                    "Selected members: " + selectedMemberIds +
                    " Deadline: " + deadlineString +
                    " Priority: " + selectedPriority +
                    " File count: " + fileParts.size() +
                    " File names: " + fileParts.toString() +
                    " Title: " + taskTitle.getText().toString() +
                    " Desc: " + taskDescription.getText().toString() +
                    " Link: " + tasklink);
            ApiHandler.getInstance(getContext())
                    .addTaskMultiple(title, description, links, deadline, priority, selectedMemberIds, fileParts,
                            token, apiCallback);
        } else {
            Log.d(TAG, "Single member selected");
            Log.d(TAG, "All Data -> " +
                    "Selected members: " + selectedMemberIds +
                    " Deadline: " + deadlineString +
                    " Priority: " + selectedPriority +
                    " File count: " + fileParts.size() +
                    " File names: " + fileParts.toString() +
                    " Title: " + taskTitle.getText().toString() +
                    " Desc: " + taskDescription.getText().toString() +
                    " Link: " + tasklink);
            // The single endpoint takes the member id as a text part instead of a list.
            RequestBody memberId = RequestBody.create(MediaType.parse("text/plain"),
                    String.valueOf(selectedMemberIds.get(0)));
            // The same deadline also goes as whole epoch seconds: a calendar at 1,700,000,000,123
            // ms sends "1700000000". Only the single-member endpoint receives this part.
            String deadlineSeconds = String.valueOf(calendar.getTimeInMillis() / 1000);
            RequestBody deadlineTime = RequestBody.create(MediaType.parse("text/plain"), deadlineSeconds);
            ApiHandler.getInstance(getContext())
                    .addTask(title, description, memberId, links, deadline, deadlineTime, priority, fileParts, token,
                            apiCallback);

        }

    }

    /**
     * Validates the required fields before submitting.
     *
     * @return true if all fields are valid, false otherwise.
     */
    private boolean validateFields() {
        // Checks stop at the first failure, so only one error shows at a time; text made only of
        // spaces counts as empty.
        if (taskTitle.getText().toString().trim().isEmpty()) {
            taskTitle.setError("Title is required");
            return false;
        }
        if (taskDescription.getText().toString().trim().isEmpty()) {
            taskDescription.setError("Description is required");
            return false;
        }
        // Member selection has no input field to mark, so a toast reports it instead.
        if (selectedMemberIds.isEmpty()) {
            Toast.makeText(getContext(), "Please select at least one member", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Handles the successful or failed API response.
     *
     * @param response The API response.
     */
    private void handleApiResponse(Response<ApiResponse> response) {
        // The loading state is cleared first so the button returns on both the success and the
        // error path.
        setSubmittingState(false);
        // Success needs an HTTP 2xx status, a parsed body and a true flag from isResponse; a 2xx
        // with a false flag takes the error path and logs the body's message.
        if (response.isSuccessful() && response.body() != null && response.body().isResponse()) {
            Toast.makeText(getContext(), "Task assigned successfully!", Toast.LENGTH_LONG).show();
            clearForm();
            refreshDataAndSwitchFragment();
        } else {
            String errorMsg = "Failed to assign task.";
            try {
                // The detail comes from the body's message, else the raw error body, else "Unknown
                // error"; reading the error body can throw, in which case only the prefix is
                // logged.
                errorMsg += " Error: " + (response.body() != null ? response.body().getMessage()
                        : (response.errorBody() != null ? response.errorBody().string() : "Unknown error"));
            } catch (IOException e) {
                Log.e(TAG, "Error parsing error body", e);
            }
            Log.e(TAG, "API Failure: " + errorMsg);
            // The user sees a generic message; the detail goes only to the log.
            Toast.makeText(getContext(), "Failed to assign task. Check logs for details.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles API call failures.
     *
     * @param throwable The error that occurred.
     */
    private void handleApiFailure(Throwable throwable) {
        // Reached when no usable HTTP response was produced, for example on a network error; the
        // button comes back so the user can retry.
        setSubmittingState(false);
        Log.e(TAG, "API Failure: " + throwable.getMessage(), throwable);
        Toast.makeText(getContext(), "Failed to assign task. Check logs for details.", Toast.LENGTH_LONG).show();
    }

    /**
     * Toggles the UI state between loading and ready.
     *
     * @param isLoading true to show loading indicator, false otherwise.
     */
    private void setSubmittingState(boolean isLoading) {
        // The flag and the visibility change together, so the button is hidden exactly while a
        // request is pending.
        isSubmitting = isLoading;
        loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        // Hiding the button keeps further taps from reaching onAssignTaskClicked during the
        // request.
        assignTaskBtn.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    /**
     * Clears all form fields after a successful submission.
     */
    private void clearForm() {
        // Resets every input that onAssignTaskClicked reads, so the next task starts from
        // defaults.
        taskTitle.setText("");
        taskDescription.setText("");
        attachmentArrayLL.removeAllViews();
        fileUris.clear();
        attachmentInfo.setText("max file size 50mb");
        selectedMemberIds.clear();
        taskLinkEditText.setText("");
        // Both calendars go back to now and now plus two days, and their labels are rewritten.
        setDefaultDates();
        selectPriority("High", priorityHighBtn);
        updateSelectedMembersUI(); // Also clear the assignToContainer
    }

    /**
     * Adds a '+' button to the assign-to container for selecting members.
     */
    private void addPlusButton() {
        // The button is a 48dp circle, the same size as the avatars, built in code and not from a
        // layout.
        FrameLayout addButton = new FrameLayout(requireContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) (48 * getResources().getDisplayMetrics().density),
                (int) (48 * getResources().getDisplayMetrics().density));
        addButton.setLayoutParams(params);
        addButton.setBackgroundResource(R.drawable.circle_background);

        TextView plusText = new TextView(requireContext());
        plusText.setText("+");
        plusText.setTextColor(getResources().getColor(android.R.color.white));
        plusText.setTextSize(24);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER);
        plusText.setLayoutParams(textParams);

        addButton.addView(plusText);
        // Opens the member sheet, which edits selectedMemberIds.
        addButton.setOnClickListener(v -> showAllMembersDialog());

        assignToContainer.addView(addButton);
    }

    /**
     * Refreshes all application data and switches to the dashboard.
     */
    private void refreshDataAndSwitchFragment() {
        // The token is read again from preferences; the callback is posted to the UI thread and
        // skipped when the fragment is gone.
        dataLoader.loadData(requireContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getString("token", ""), success -> {
            if (getActivity() != null && isAdded()) {
                getActivity().runOnUiThread(() -> {
                    if (success) {
                        // replace without a back-stack entry, so pressing back does not return to
                        // this form.
                        getParentFragmentManager()
                                .beginTransaction()
                                .replace(R.id.congtainer, new DashboardFragment())
                                .commit();
                    } else {
                        // The task is already saved at this point; only the data reload failed, so
                        // the form stays open and is already cleared.
                        Toast.makeText(getContext(), "Task assigned, but failed to refresh data.", Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        });
    }

    /**
     * Fetches team members by department and triggers a UI refresh.
     */
    private void fetchTeamAndRefresh() {
        // Loads the team grouped by department and fills the member cache with it.
        String token = requireContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getString("token", "");
        ApiHandler.getInstance(getContext()).getTeamByDepartment(token, new Callback<DepartmentTeamResponse>() {
            @Override
            public void onResponse(Call<DepartmentTeamResponse> call, Response<DepartmentTeamResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    DepartmentTeamResponse teamResponse = response.body();
                    // Marked fetched before the members are written, so the loadMembers call below
                    // cannot start another fetch even if every group is empty.
                    teamFetched = true;
                    // Each of the six department groups is passed with a letter label, "A" to "F",
                    // as its department value.
                    processDepartmentMembers(teamResponse.getDepartmentA(), "A");
                    processDepartmentMembers(teamResponse.getDepartmentB(), "B");
                    processDepartmentMembers(teamResponse.getDepartmentC(), "C");
                    processDepartmentMembers(teamResponse.getDepartmentD(), "D");
                    processDepartmentMembers(teamResponse.getDepartmentE(), "E");
                    processDepartmentMembers(teamResponse.getDepartmentF(), "F");
                    if (isAdded() && getActivity() != null) {
                        // Posted to the UI thread because loadMembers redraws views.
                        getActivity().runOnUiThread(() -> loadMembers());
                    }
                }
            }

            @Override
            public void onFailure(Call<DepartmentTeamResponse> call, Throwable t) {
                // Failure is only logged and teamFetched stays false, so a later loadMembers with
                // an empty cache fetches again.
                Log.e(TAG, "Team fetch error", t);
            }
        });
    }

    /**
     * Helper to insert or update members in a department into the database.
     */
    private void processDepartmentMembers(List<DepartmentMember> members, String department) {
        // A null group is skipped; an empty group writes nothing.
        if (members != null) {
            for (DepartmentMember member : members) {
                // One insert-or-update per member.
                dbHandler.insertOrUpdateMember(
                        member.getMemberId(),
                        member.getName(),
                        member.getDesignation(),
                        member.getProfileUrl(),
                        member.getAvailability(),
                        member.getStatus(),
                        department);
            }
        }
    }

    /**
     * Creates a list of MultipartBody.Part from the file URIs.
     *
     * @return A list of MultipartBody.Part objects.
     */
    private List<MultipartBody.Part> buildFileParts() {
        // Each URI is turned into a File through FileUtils; a null file or an IOException skips
        // only that URI, and the rest are still sent.
        List<MultipartBody.Part> fileParts = new ArrayList<>();
        for (Uri uri : fileUris) {
            try {
                File file = FileUtils.getFileFromUri(requireContext(), uri);
                if (file != null) {
                    // A file whose type the resolver does not know is sent without a media type.
                    String type = requireContext().getContentResolver().getType(uri);
                    RequestBody fileBody = RequestBody.create(type != null ? MediaType.parse(type) : null, file);
                    // Every file uses the same part name "files[]" with the file's own name, so
                    // the server receives them as one array.
                    fileParts.add(MultipartBody.Part.createFormData("files[]", file.getName(), fileBody));
                }
            } catch (IOException e) {
                Log.e(TAG, "Error creating file part from URI: " + uri, e);
            }
        }
        return fileParts;
    }

    /** Sets default dates for start and deadline. */
    private void setDefaultDates() {
        // Start is set to now and the deadline to the same time two days later; adding to
        // DAY_OF_MONTH rolls into the next month when needed. Seconds stay in the calendars, but
        // labels and the formatted deadline show only minutes.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.getDefault());
        startCalendar.setTimeInMillis(System.currentTimeMillis());
        taskStartDate.setText(dateFormat.format(startCalendar.getTime()));

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        taskDeadline.setText(dateFormat.format(calendar.getTime()));
    }

    /**
     * Sets the selected priority and updates the UI to reflect the selection.
     *
     * @param priority       The selected priority (e.g., "High").
     * @param selectedButton The button that was clicked.
     */
    private void selectPriority(String priority, AppCompatButton selectedButton) {
        // All three buttons are reset before one is highlighted, so only one looks selected at a
        // time.
        selectedPriority = priority;

        int unselectedDrawable = R.drawable.priority_button_unselected;
        int unselectedTextColor = getResources().getColor(R.color.light_gray);

        // Reset all buttons to unselected state
        priorityHighBtn.setBackgroundResource(unselectedDrawable);
        priorityHighBtn.setTextColor(unselectedTextColor);
        priorityMediumBtn.setBackgroundResource(unselectedDrawable);
        priorityMediumBtn.setTextColor(unselectedTextColor);
        priorityLowBtn.setBackgroundResource(unselectedDrawable);
        priorityLowBtn.setTextColor(unselectedTextColor);

        // Set the selected button to its corresponding color
        if ("High".equals(priority)) {
            selectedButton.setBackgroundResource(R.drawable.priority_button_selected_red);
            selectedButton.setTextColor(getResources().getColor(R.color.red_accent));
        } else if ("Intermediate".equals(priority)) {
            selectedButton.setBackgroundResource(R.drawable.priority_button_selected_yellow);
            selectedButton.setTextColor(getResources().getColor(R.color.yellow_accent));
        } else { // Low priority
            selectedButton.setBackgroundResource(R.drawable.priority_button_selected_blue);
            selectedButton.setTextColor(getResources().getColor(R.color.blue_accent));
        }
    }

    private void openFilePicker() {
        // Accepts any file type and allows multiple picks; the result arrives in onActivityResult
        // under PICK_FILE_REQUEST.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "Select File"), PICK_FILE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this fragment's request, a successful result and non-null data are handled;
        // cancelling the picker changes nothing.
        if (requestCode == PICK_FILE_REQUEST && resultCode == android.app.Activity.RESULT_OK && data != null) {
            // Multiple picks arrive as ClipData and a single pick as getData; a URI already
            // attached is skipped in both cases.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    Uri uri = data.getClipData().getItemAt(i).getUri();
                    if (!fileUris.contains(uri)) {
                        fileUris.add(uri);
                        showAttachment(uri);
                    }
                }
            } else if (data.getData() != null) {
                Uri uri = data.getData();
                if (!fileUris.contains(uri)) {
                    fileUris.add(uri);
                    showAttachment(uri);
                }
            }
            // The count is appended directly to the text, so three files read "attachments
            // selected count3".
            attachmentInfo.setText("attachments selected count" + fileUris.size());
        }
    }

    private void showAttachment(Uri uri) {
        // Inflated without attaching to the parent, then added explicitly below.
        View attachmentView = LayoutInflater.from(getContext()).inflate(R.layout.attachment_item, attachmentArrayLL,
                false);

        ImageView attachmentThumbnail = attachmentView.findViewById(R.id.attachmentThumbnail);
        TextView attachmentFileName = attachmentView.findViewById(R.id.attachmentFileName);
        ImageView deleteButton = attachmentView.findViewById(R.id.deleteButton);

        attachmentFileName.setText(getFileNameFromUri(uri));

        // The type comes from the content resolver: images get a Glide thumbnail, while other or
        // unknown types get the generic file icon.
        String mimeType = requireContext().getContentResolver().getType(uri);
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                Glide.with(getContext()).load(uri).centerCrop().into(attachmentThumbnail);
            } else {
                attachmentThumbnail.setImageResource(R.drawable.ic_file);
            }
        } else {
            attachmentThumbnail.setImageResource(R.drawable.ic_file);
        }

        // The click captures this row's URI and view, so delete removes exactly this entry.
        deleteButton.setOnClickListener(v -> removeAttachment(uri, attachmentView));
        attachmentArrayLL.addView(attachmentView);
        attachmentScrollView.setVisibility(View.VISIBLE); // Show the scroll view
    }

    private void removeAttachment(Uri uri, View viewToRemove) {
        // Removes the row and the URI together, keeping the list and the rows in step.
        attachmentArrayLL.removeView(viewToRemove);
        fileUris.remove(uri);
        attachmentInfo.setText("attachments selected count" + fileUris.size());
        // With no files left the scroll view hides and the size hint returns.
        if (fileUris.isEmpty()) {
            attachmentScrollView.setVisibility(View.GONE); // Hide the scroll view if empty
            attachmentInfo.setText("max file size 50mb");
        }
    }

    private String getFileNameFromUri(Uri uri) {
        // Only content URIs are queried for a display name; other schemes, an empty cursor or a
        // missing column give "unknown_file".
        String result = "unknown_file";
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (columnIndex != -1) {
                        result = cursor.getString(columnIndex);
                    }
                }
            }
        }
        return result;
    }

    private void showDateTimePicker(boolean isDeadline) {
        // Picks the deadline or start calendar; the dialogs write directly into that shared
        // calendar.
        final Calendar currentCal = isDeadline ? calendar : startCalendar;
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), (view, year, month, dayOfMonth) -> {
            currentCal.set(Calendar.YEAR, year);
            currentCal.set(Calendar.MONTH, month);
            currentCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The time picker opens only after a date is set, with the calendar's current hour and
            // minute preselected.
            showTimePicker(isDeadline, currentCal);
        }, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void showTimePicker(boolean isDeadline, Calendar currentCal) {
        // The true argument makes the picker use 24-hour time, matching the HH pattern of the
        // labels.
        TimePickerDialog timePickerDialog = new TimePickerDialog(requireContext(), (view, hourOfDay, minute) -> {
            currentCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            currentCal.set(Calendar.MINUTE, minute);
            // The label is rewritten only after both date and time are chosen.
            updateDateTimeLabel(isDeadline ? taskDeadline : taskStartDate, currentCal);
        }, currentCal.get(Calendar.HOUR_OF_DAY), currentCal.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }

    private void updateDateTimeLabel(EditText editText, Calendar cal) {
        // Same pattern as setDefaultDates, so picked and default values look alike.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.getDefault());
        editText.setText(dateFormat.format(cal.getTime()));
    }

    /**
     * Simple data class for member dialog items.
     */
    private static class MemberDialogItem {
        String name, avatarUrl;

        MemberDialogItem(String name, String avatarUrl) {
            this.name = name;
            this.avatarUrl = avatarUrl;
        }
    }

    /**
     * Custom adapter for members dialog that shows avatars.
     */
    private class MemberDialogAdapter extends ArrayAdapter<MemberDialogItem> {
        private final boolean[] checkedItems;

        public MemberDialogAdapter(Context context, List<MemberDialogItem> items, boolean[] checked) {
            super(context, R.layout.item_member_dialog, items);
            this.checkedItems = checked;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored in the tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_member_dialog, parent, false);
                holder = new ViewHolder();
                holder.avatar = convertView.findViewById(R.id.member_avatar);
                holder.name = convertView.findViewById(R.id.checked_text_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MemberDialogItem item = getItem(position);
            holder.name.setText(item.name);
            // The checked state comes from the array at the same position as the item.
            holder.name.setChecked(checkedItems[position]);

            // Only a placeholder is set here, with no error image, unlike the avatars in
            // updateSelectedMembersUI.
            Glide.with(getContext())
                    .load(item.avatarUrl)
                    .placeholder(R.drawable.user)
                    .circleCrop()
                    .into(holder.avatar);

            return convertView;
        }

        /**
         * Caches the two child views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView avatar;
            CheckedTextView name;
        }
    }
}
