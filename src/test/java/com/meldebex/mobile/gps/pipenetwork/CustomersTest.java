/*
 * Tests the customer list at drawer position 8 and the water-billing screens opened from a
 * customer's popup. setUp stores a type-1 junction and one customer on it through
 * AppTestSupport.get, and keeps the customer's name and id in fields for the tests. Each test
 * opens the customer's popup with openMenuOf, picks an item and checks the activity it starts.
 * RecyclerView screens are given an explicit measure and layout with layout(), because a
 * RecyclerView creates its child views only during layout; without it, getChildAt would return
 * nothing.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Customers;
import com.meldebex.mobile.gps.pipenetwork.watermeter_billing.BillHistoryShowingActivity;
import com.meldebex.mobile.gps.pipenetwork.watermeter_billing.CollectionHistoryShowingActivity;
import com.meldebex.mobile.gps.pipenetwork.watermeter_billing.CustomerWaterBilling;
import com.meldebex.mobile.gps.pipenetwork.watermeter_billing.PaymentHistory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The customer list (drawer position 8) and the water-billing screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest extends ScreenTestBase {
    /**
     * The per-test customer name; openMenuOf finds the customer's row by this name.
     */
    private String name;
    /**
     * The server's reply to the customer insert, used later to read the stored record back.
     */
    private String customerId;

    /** One customer of a node device in a junction drawing (set-up data), then the customer list. */
    @Before
    public void setUp() throws Exception {
        name = "Cust " + n;
        // The reply is the new junction's id, which the customer insert below refers to.
        String jnId = AppTestSupport.get("SetJunctions?orgId=1&jnName=Box" + n + "&jnType=1&location=here&routes=()"
                + "&description=d&x=9.5&y=76.8&mso=&custCode=&macId=&contactNo=&loginId=admin");
        customerId = AppTestSupport.get("SetCustomerTableDetails?orgId=1&jnId=" + jnId + "&deviceId=3&deviceUId=77" + n
                + "&custName=" + name + "&mso=&custCode=K" + n + "&macId=&purpose=0&status=1&address=Lane " + n
                + "&contactNo=98765&loginId=admin");
        MainActivity.displayView(8);
        idle();
    }

    @Test
    public void customersOfNodesAndEndConnectionsAreListed() throws Exception {
        String house = "House " + n;
        // A type-0 junction with a customer code and phone, which the list shows as an
        // end-connection customer beside the node customer.
        AppTestSupport.get("SetJunctions?orgId=1&jnName=" + house + "&jnType=0&location=Street&routes=(1)&description=d&x=9.5&y=76.8"
                + "&mso=&custCode=H" + n + "&macId=&contactNo=555&loginId=admin");
        MainActivity.displayView(8);
        idle();
        ListView list = main.findViewById(R.id.customer_list_view);
        CheckBoxListItemCustomers node = (CheckBoxListItemCustomers) item(list, waitForRow(list, name)),
                endConnection = (CheckBoxListItemCustomers) item(list, waitForRow(list, house));
        assertEquals("K" + n, node.code);
        // The description joins the address and the phone on two lines.
        assertEquals("Address : Lane " + n + "\nPhone : 98765", node.description);
        assertEquals("1", node.customerId);          // node icon
        assertEquals("0", endConnection.customerId); // end-connection icon
        assertEquals("555", endConnection.phone);
    }

    @Test
    public void editCustomerFromList() throws Exception {
        openMenuOf(name, R.id.editmenubtn);
        AddCustomers edit = next(AddCustomers.class);
        EditText customerName = edit.findViewById(R.id.customer_name);
        // The edit form fills in after its data has loaded, so the test waits for the name before
        // reading the other fields.
        assertTrue(AppTestSupport.idleUntil(() -> customerName.getText().toString().equals(name)));
        assertEquals("98765", ((EditText) edit.findViewById(R.id.phone)).getText().toString());
        customerName.setText(name + " B");
        ((EditText) edit.findViewById(R.id.address)).setText("New lane");
        edit.findViewById(R.id.save_button).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> edit.isFinishing()));
        // The stored record is '#'-separated: the name is field 1 and the address is field 8.
        String[] stored = AppTestSupport.get("GetCustomerDetailsById?orgId=1&cusId=" + customerId).split("#");
        assertEquals(name + " B", stored[1]);
        assertEquals("New lane", stored[8]);
        assertTrue(Customers.isCustomerDataChanged);   // the list loads again when it is shown again
    }

    @Test
    public void waterMeterReadingGivesConsumedUnits() throws Exception {
        openMenuOf(name, R.id.customer_billing_menubtn);
        CustomerWaterBilling bill = next(CustomerWaterBilling.class);
        assertEquals(name, ((TextView) bill.findViewById(R.id.bill_cusName)).getText().toString());
        assertEquals("98765", ((TextView) bill.findViewById(R.id.bill_cusPhoneNumber)).getText().toString());
        // The remark shows the address with a leading space and a trailing newline.
        assertEquals(" Lane " + n + "\n", ((TextView) bill.findViewById(R.id.bill_cusRemark)).getText().toString());
        ((TextView) bill.findViewById(R.id.bill_cusPreviousReading)).setText("1200");
        ((EditText) bill.findViewById(R.id.bill_cusCurrentReading)).setText("1234.5");
        // The consumption updates as soon as the readings change, without any click: 1234.5 - 1200
        // = 34.5, shown with two decimals as "34.50".
        assertEquals("34.50", ((TextView) bill.findViewById(R.id.bill_cusConsumptionUnits)).getText().toString());
    }

    @Test
    public void billHistoryRowLongPressOffersCancellation() throws Exception {
        openMenuOf(name, R.id.customer_bills_menubtn);
        BillHistoryShowingActivity bills = next(BillHistoryShowingActivity.class);
        RecyclerView rows = bills.findViewById(R.id.recycler_view_bill_history_list);
        layout(rows);
        // The eight bill rows come from the server's data for this customer.
        assertEquals(8, rows.getAdapter().getItemCount());
        View first = rows.getChildAt(0);
        // The touch point is 5 px inside the first row, so the events hit that row.
        float x = first.getLeft() + 5, y = first.getTop() + 5;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper for a second while the finger is down goes past the long-press
        // timeout, so the row sees a long press rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));   // held: a long press
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        popupItem(R.id.cancel_menubtn);
        // The cancellation popup is in its own window, so it is found by searching the windows
        // rather than the activity.
        View reasonCancel = findInWindows(R.id.cancellation_reason_cancel_button);
        assertNotNull("cancellation popup", reasonCancel);
    }

    @Test
    public void paymentHistoryShowsItsRow() throws Exception {
        openMenuOf(name, R.id.customer_payments_menubtn);
        PaymentHistory payments = next(PaymentHistory.class);
        RecyclerView rows = payments.findViewById(R.id.recycler_view_payment_history_list);
        layout(rows);
        assertEquals(1, rows.getAdapter().getItemCount());
        // The single payment row shows the amount 150.
        assertEquals("150", ((TextView) rows.getChildAt(0).findViewById(R.id.wm_payment_amount)).getText().toString());
    }

    @Test
    public void collectionHistoryShowsItsRows() throws Exception {
        openMenuOf(name, R.id.customer_collections_menubtn);
        CollectionHistoryShowingActivity collections = next(CollectionHistoryShowingActivity.class);
        RecyclerView rows = collections.findViewById(R.id.recyclerViewCollectionList);
        layout(rows);
        assertEquals(16, rows.getAdapter().getItemCount());
        assertTrue(rows.getChildCount() > 0);
    }

    // ---- helpers ----

    private static void layout(View v) {
        // Exact specs force a 720x1280 size whatever the parent is, and the layout call that
        // follows places the rows.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
    }

    /** Customer list: tap the customer, then the menu item. */
    private void openMenuOf(String customer, int itemId) throws Exception {
        ListView list = main.findViewById(R.id.customer_list_view);
        int row = waitForRow(list, customer);
        list.performItemClick(list, row, 0);   // the list is the menu's anchor: it is in a window
        popupItem(itemId);
    }
}
