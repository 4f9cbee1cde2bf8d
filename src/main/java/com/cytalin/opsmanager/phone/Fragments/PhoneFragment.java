package com.cytalin.opsmanager.phone.Fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.phone.Call.CallDetailBottomSheet;
import com.cytalin.opsmanager.phone.CallHistory.CallHistory;
import com.cytalin.opsmanager.phone.CallHistory.CallHistoryAdapter;
import com.cytalin.opsmanager.phone.CallHistory.CallLogHelper;
import com.cytalin.opsmanager.phone.Contacts.Contact;
import com.cytalin.opsmanager.phone.Remainder.ReminderHelper;
import com.cytalin.opsmanager.phone.Remainder.RemindersActivity;
import com.cytalin.opsmanager.phone.Remarks.RemarksActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts split into Leads and Follow-ups. A call placed from here is flagged in CallPrefs so
 * CallReceiver follows it; tapping a contact shows its call history.
 */
public class PhoneFragment extends Fragment {

    private static final String[] STATUSES = {"Lead", "Follow-Up"};

    private DBHandler dbHandler;
    private TabLayout tabLayout;
    private TextView emptyView;
    private ContactAdapter adapter;
    private String pendingCallNumber;

    private final ActivityResultLauncher<String> callPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted && pendingCallNumber != null) {
                    placeCall(pendingCallNumber);
                } else if (!granted) {
                    Toast.makeText(getContext(), "Call permission denied", Toast.LENGTH_SHORT).show();
                }
                pendingCallNumber = null;
            });

    public PhoneFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone, container, false);
        dbHandler = new DBHandler(requireContext());

        tabLayout = view.findViewById(R.id.tabLayout);
        emptyView = view.findViewById(R.id.empty_view);
        RecyclerView recyclerView = view.findViewById(R.id.callHistoryRecyclerView);
        FloatingActionButton fab = view.findViewById(R.id.fabAddContact);

        tabLayout.addTab(tabLayout.newTab().setText("Leads"));
        tabLayout.addTab(tabLayout.newTab().setText("Follow-ups"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadContacts();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        adapter = new ContactAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        fab.setOnClickListener(v -> showAddContactSheet());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Statuses change in CallDetailBottomSheet and CallReceiver, so the list is re-read here.
        loadContacts();
    }

    private void loadContacts() {
        int tab = Math.max(0, tabLayout.getSelectedTabPosition());
        List<Contact> contacts = dbHandler.getContactsByStatus(STATUSES[tab]);
        adapter.setContacts(contacts);
        emptyView.setText(tab == 0 ? "No leads yet" : "No follow-ups yet");
        emptyView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showAddContactSheet() {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View sheet = LayoutInflater.from(requireContext()).inflate(R.layout.bottom_sheet_add_contact, null);
        dialog.setContentView(sheet);

        EditText etName = sheet.findViewById(R.id.etName);
        EditText etPhone = sheet.findViewById(R.id.etPhone);
        EditText etEmail = sheet.findViewById(R.id.etEmail);
        EditText etProfession = sheet.findViewById(R.id.etProfession);
        EditText etCompany = sheet.findViewById(R.id.etCompany);
        EditText etNotes = sheet.findViewById(R.id.etNotes);
        Button btnSave = sheet.findViewById(R.id.btnSave);
        Button btnCancel = sheet.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnSave.setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String phone = etPhone.getText().toString().trim();
            if (name.isEmpty()) {
                etName.setError("Enter name");
                return;
            }
            if (phone.isEmpty()) {
                etPhone.setError("Enter phone number");
                return;
            }
            long id = dbHandler.addContact(name, phone, etEmail.getText().toString().trim(),
                    etProfession.getText().toString().trim(), etCompany.getText().toString().trim(),
                    etNotes.getText().toString().trim(), "Lead");
            if (id == -1) {
                etPhone.setError("A contact with this number already exists");
                return;
            }
            Toast.makeText(requireContext(), "Contact added", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            loadContacts();
        });
        dialog.show();
    }

    private void callContact(String phoneNumber) {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            placeCall(phoneNumber);
        } else {
            pendingCallNumber = phoneNumber;
            callPermissionLauncher.launch(Manifest.permission.CALL_PHONE);
        }
    }

    private void placeCall(String phoneNumber) {
        // CallReceiver only follows outgoing calls carrying this one-shot flag.
        requireContext().getSharedPreferences("CallPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("call_initiated_by_pa_app", true).apply();
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
    }

    private void emailContact(Contact contact) {
        if (contact.getEmail() == null || contact.getEmail().isEmpty()) {
            Toast.makeText(requireContext(), "No email saved for this contact", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact.getEmail()));
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(requireContext(), "No email app found", Toast.LENGTH_SHORT).show();
        }
    }

    private void showCallHistory(Contact contact) {
        Context context = requireContext();
        List<CallHistory> history = CallLogHelper.getCallHistoryForNumber(context, contact.getPhoneNumber(), 0);

        RecyclerView historyList = new RecyclerView(context);
        historyList.setLayoutManager(new LinearLayoutManager(context));
        CallHistoryAdapter historyAdapter = new CallHistoryAdapter(context, history);
        historyList.setAdapter(historyAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(contact.getName())
                .setView(historyList)
                .setPositiveButton("Reminders", (d, w) -> openContactScreen(RemindersActivity.class, contact))
                .setNeutralButton("Remarks", (d, w) -> openContactScreen(RemarksActivity.class, contact))
                .setNegativeButton("Close", null);
        if (history.isEmpty()) {
            builder.setMessage("No call history");
        }
        AlertDialog dialog = builder.show();

        historyAdapter.setClickListener(new CallHistoryAdapter.CallHistoryItemClickListener() {
            @Override
            public void onCallHistoryItemClick(CallHistory callHistory) {
                dialog.dismiss();
                CallDetailBottomSheet sheet = new CallDetailBottomSheet(context, callHistory);
                sheet.setActionListener(new CallDetailBottomSheet.OnBottomSheetActionListener() {
                    @Override
                    public void onRemarkSaved(String remark) {
                    }

                    @Override
                    public void onReminderSet(ReminderHelper.Reminder reminder) {
                    }

                    @Override
                    public void onClientStatusUpdated(String clientStatus) {
                        if (isAdded()) loadContacts();
                    }

                    @Override
                    public void onCallCategorized(String category) {
                    }
                });
                sheet.show();
            }

            @Override
            public void onCallHistoryItemLongClick(CallHistory callHistory) {
            }
        });
    }

    private void openContactScreen(Class<?> screen, Contact contact) {
        Intent intent = new Intent(requireContext(), screen);
        intent.putExtra("phone_number", contact.getPhoneNumber());
        intent.putExtra("contact_name", contact.getName());
        startActivity(intent);
    }

    private class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
        private List<Contact> contacts = new ArrayList<>();

        void setContacts(List<Contact> contacts) {
            this.contacts = contacts;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
            Contact contact = contacts.get(position);
            holder.nameText.setText(contact.getName());
            holder.phoneNumberText.setText(contact.getPhoneNumber());
            holder.companyText.setText(contact.getCompany());
            holder.designationText.setText(contact.getProfession());
            holder.callButton.setOnClickListener(v -> callContact(contact.getPhoneNumber()));
            holder.emailButton.setOnClickListener(v -> emailContact(contact));
            holder.itemView.setOnClickListener(v -> showCallHistory(contact));
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        class ContactViewHolder extends RecyclerView.ViewHolder {
            TextView nameText, phoneNumberText, companyText, designationText;
            ImageButton callButton, emailButton;

            ContactViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.nameText);
                phoneNumberText = itemView.findViewById(R.id.phoneNumberText);
                companyText = itemView.findViewById(R.id.companyText);
                designationText = itemView.findViewById(R.id.designationText);
                callButton = itemView.findViewById(R.id.callButton);
                emailButton = itemView.findViewById(R.id.emailButton);
            }
        }
    }
}
