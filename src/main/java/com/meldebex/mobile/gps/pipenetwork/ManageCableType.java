/*
 * Lists an organisation's cable types from the server and lets the user view, edit or delete them.
 * onCreate stores the activity, context and list view in static fields, then requestAllCableTypes
 * sends a GetAllCableTypes request. responseAllCableTypes takes the reply string and either fills
 * the list through populateCableTypeList, shows an empty footer or shows a load error. A long
 * press opens a popup: edit starts AddCableType in edit mode, and delete, after a confirmation
 * dialog, sends RemoveCableTypes, with deleteCableTypeResponse reporting the outcome and reloading
 * on success. Every other member is static and reads the fields set in onCreate, so onCreate must
 * run before any of them.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

public class ManageCableType extends AppCompatActivity {

    /**
     * Set in onCreate and used by the loading popup and the footer inflater; being static, it
     * holds whichever instance ran onCreate last.
     */
    static Activity activity;

    private static ListView cableTypeListView;

    /**
     * Holds the array last given to populateCableTypeList; the long-click listener indexes it by
     * list position, so it must match the adapter's items.
     */
    static ListItem[] cableTypeItems;
    /**
     * Footer shown when the server reports no cable types; kept so that emptylist can remove the
     * same view that was added.
     */
    static FrameLayout footerLayout;

    static Context context;
    static CustomListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_cable_type);
        context = this;
        activity = this;


        // getSupportActionBar returns null when the theme has no action bar; the catch lets the
        // screen still load, just without the title and up button.
        try {
            getSupportActionBar().setTitle(getResources().getString(R.string.cable_types));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.cableicon);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        cableTypeListView = (ListView) findViewById(R.id.cableTypeListView);
        cableTypeListView.setLongClickable(true);

        // Loading starts at once, so the list stays empty until a reply reaches
        // responseAllCableTypes.
        requestAllCableTypes();

    }

    public static void requestAllCableTypes() {
        //showing loading popup
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        // Builds the relative query, for example orgId 7 gives GetAllCableTypes?orgId=7, which is
        // appended to the server base address in MainActivity.ip.
        String laughingMan
                = "GetAllCableTypes?"
                + "orgId=" + MainActivity.orgId;
        String road = MainActivity.ip + laughingMan;
        Log.d("api_req", road);
        RequestData requestData = new RequestData(context);
        // The URL, the mode "receive" and the tag "allCableTypes" go to RequestData; the loading
        // popup shown above stays up until a response method dismisses it.
        requestData.execute(road, "receive", "allCableTypes");

    }

    /**
     * Takes the raw reply to the list request. The list is cleared first so that no stale rows or
     * footer remain. A reply of exactly "0" shows the empty footer, an empty string shows the
     * unable-to-load toast, and any other text is split by SplitRawData into items.
     */
    public static void responseAllCableTypes(String Resp) {

        emptylist();
        //Dismissing Loading pop up
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!Resp.matches("0") && !Resp.isEmpty()) {
            if (Resp.length() > 0) {
                populateCableTypeList(new SplitRawData().splitCableTypes(Resp, context));
            }
        } else if (Resp.matches("0")) {
            showEmptyFooter();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the stored array and the adapter with the same items, keeping long-click positions
     * aligned with what the list shows; listeners are attached before the adapter is set.
     */
    public static void populateCableTypeList(ListItem[] items) {

        cableTypeItems = items;

        adapter = new CustomListAdapter(context, R.layout.list_item, items);
        setUpOnClickCableTypeItem();
        cableTypeListView.setAdapter(adapter);

    }

    private static void setUpOnClickCableTypeItem() {

        // A normal tap only plays the item animation and logs the row; it does not open another
        // screen.
        cableTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Animation animation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.list_item_animation);
                view.startAnimation(animation);
                ListItem item = (ListItem) parent.getItemAtPosition(position);
                String head = item.title;
                int ID = item.id;
                Log.d("Adapter Clicked", "id = " + id + " position = " + position + " " + head + " " + item.description);
            }
        });

        //Setting onlong click listener
        cableTypeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the stored array rather than the adapter, so position 0 maps to
                // items[0].
                int elementId = cableTypeItems[position].id;
                String elementName =  cableTypeItems[position].title;
                Log.v("long clicked", "pos: " + position + " ID:" + elementId);
                showPopup(view, position, parent, elementId, elementName);
                // Returning true consumes the long press, so the tap handler does not also fire.
                return true;
            }
        });

    }

    /**
     * The id arrives as a long but comes from the int ListItem.id; the name is copied into a final
     * local so the menu listener can capture it.
     */
    public static void showPopup(View view, final int pos, final AdapterView<?> adapterview, final long id, String cableTypeName) {
        final String title = cableTypeName;
        PopupMenu popup = new PopupMenu(context, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                ListItem listItem = (ListItem) adapterview.getItemAtPosition(pos);

                switch (item.getItemId()) {
                    case R.id.editmenubtn:
                        editItem(id, pos);
                        return true;
                    case R.id.deletemenubtn:

                        // Only user types of 1 or below may delete, and others get an
                        // access-denied toast; edit has no such check here.
                        if (LoginActivity.userType <= 1) {
                            confirmDeleteBox(id, title);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    default:
                        return false;
                }
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.actions, popup.getMenu());
        popup.show();
    }

    private static void editItem(long id, long pos) {

        // AddCableType opens with isEditMode true and the id narrowed back to int, so that screen
        // has to read cableTypeId as an int extra.
        Intent intent = new Intent(context, AddCableType.class);
        intent.putExtra("isEditMode", true);
        intent.putExtra("cableTypeId", (int) id);
        context.startActivity(intent);

    }

    private static void deleteItem(long id, String cableTypeName) {

        deleteCableTypeRequest((int) id, cableTypeName);
    }

    private static void deleteCableTypeRequest(int pipeTypeId, String pipeTypeName) {

        //showing loading popup
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        // The login name and the cable type name go through Uri.encode, so reserved characters
        // cannot split the query; for example a name "A&B" becomes "A%26B".
        String phantom =
                "RemoveCableTypes?orgId="
                + MainActivity.orgId
                + "&cableTypeId=" + pipeTypeId
                + "&loginId=" + Uri.encode(LoginActivity.userName)
                + "&cableTypeName=" + Uri.encode(pipeTypeName);
        // Replaces any literal spaces still left, such as in the base address or the organisation
        // id, since the encoded parts contain none.
        String road = (MainActivity.ip + phantom).replaceAll(" ", "%20");

        Log.d("api_req", road);
        RequestData requestData = new RequestData(context);
        requestData.execute(road, "send", "deleteCableType");
    }

    /**
     * A reply of "2" means the type is in use, and "0" or an empty string means failure. Any other
     * value, for example "1", counts as success and triggers a full reload of the list.
     */
    public static void deleteCableTypeResponse(String Resp) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!Resp.equals("0") && !Resp.isEmpty() && !Resp.equals("2")) {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_SHORT).show();
            requestAllCableTypes();
        } else if(Resp.equals("2")){
            Toast.makeText(context, context.getResources().getString(R.string.cable_type_in_use), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletion runs only from the positive button; the negative button has a null listener and
     * just closes the dialog.
     */
    public static void confirmDeleteBox(final long id, final String title) {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteItem(id, title);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }


    /**
     * Clears the list, then adds the footer only if none is attached, so repeated empty replies do
     * not stack footers. The adapter is set again after addFooterView because, before Android 4.4,
     * a footer added after setAdapter was not shown.
     */
    private static void showEmptyFooter() {
        emptylist();
        if (cableTypeListView.getFooterViewsCount() < 1) {
            //Resetting footer layout.
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            cableTypeListView.addFooterView(footerLayout, null, false);

            //Resetting adapter
            adapter = new CustomListAdapter(context, R.layout.list_item, new ListItem[0]);
            cableTypeListView.setAdapter(adapter);
        }
    }

    /**
     * Resets to an empty adapter and removes the footer if one is attached; footerLayout stays
     * null until the first empty reply, which the null check covers.
     */
    private static void emptylist() {
        adapter = new CustomListAdapter(context, R.layout.list_item, new ListItem[0]);
        cableTypeListView.setAdapter(adapter);
        if (cableTypeListView.getFooterViewsCount() > 0 && footerLayout != null) {
            cableTypeListView.removeFooterView(footerLayout);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sub, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.addItem) {

            // Adding uses the same user-type rule as deleting; AddCableType gets isEditMode false
            // and no id.
            if (LoginActivity.userType <= 1) {
                Intent intent = new Intent(this, AddCableType.class);
                intent.putExtra("isEditMode", false);
                startActivity(intent);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();

            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
