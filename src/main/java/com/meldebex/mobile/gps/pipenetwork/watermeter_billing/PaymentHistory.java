/*
 * Lists payment history in a RecyclerView. getDataList builds the records, currently a single
 * fixed payment, and warns with a toast when the list is empty. The list goes to a
 * PaymentTableViewAdapter, and the cancel handler closes the screen.
 */
package com.meldebex.mobile.gps.pipenetwork.watermeter_billing;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldebex.mobile.gps.pipenetwork.R;

import java.util.ArrayList;
import java.util.List;

public class PaymentHistory extends AppCompatActivity {

    RecyclerView recyclerView;
    PaymentTableViewAdapter adapter;
    List<PaymentHistoryModel> dataList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_history);
        setTitle("Payment History");
        recyclerView = (RecyclerView)  findViewById(R.id.recycler_view_payment_history_list);
        // getDataList also assigns the dataList field, so the field and the adapter share one
        // list.
        adapter =new PaymentTableViewAdapter(this,getDataList());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    private List<PaymentHistoryModel> getDataList() {
        dataList = new ArrayList<>();
        try {
            // Constructor order is pay date, receipt number, amount: date "101", receipt 1032,
            // amount "150".
            dataList.add(new PaymentHistoryModel("101", 1032, "150"));
        }catch (Exception ae){ }
        // The list is empty only if adding the record threw, since that exception is swallowed
        // above.
        if(dataList.size()==0) {
            Toast.makeText(this, "No record found", Toast.LENGTH_LONG).show();
        }
        return dataList;
    }
    public void cancleButtonClickOnBillHistoryPage(View view){
        finish();
    }
}
