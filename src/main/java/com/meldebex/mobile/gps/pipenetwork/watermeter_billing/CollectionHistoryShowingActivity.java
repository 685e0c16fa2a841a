/*
 * Shows a fixed list of collection records in a RecyclerView through CollectionTableViewAdapter.
 * onCreate sets the layout, builds sixteen records with getDataList and attaches the adapter with
 * a vertical LinearLayoutManager.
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

public class CollectionHistoryShowingActivity extends AppCompatActivity {
    List<CollectionModel> dataList;
    CollectionTableViewAdapter adapter;
    RecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_history_showing);
        setTitle("Collection History");
        recyclerView=(RecyclerView)findViewById(R.id.recyclerViewCollectionList);
        adapter=new CollectionTableViewAdapter(CollectionHistoryShowingActivity.this,getDataList());
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(CollectionHistoryShowingActivity.this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    /**
     * The list is four records, numbered 101 to 104, repeated four times, so each number appears
     * on four rows. Exceptions while adding are swallowed, and an empty list shows a toast.
     */
    private List<CollectionModel> getDataList(){
        dataList=new ArrayList<>();
        try {
            dataList.add(new CollectionModel(101,"12/19","200","100"));
            dataList.add(new CollectionModel(102,"13/19","300","200"));
            dataList.add(new CollectionModel(103,"14/19","400","300"));
            dataList.add(new CollectionModel(104,"15/19","500","400"));
            dataList.add(new CollectionModel(101,"12/19","200","100"));
            dataList.add(new CollectionModel(102,"13/19","300","200"));
            dataList.add(new CollectionModel(103,"14/19","400","300"));
            dataList.add(new CollectionModel(104,"15/19","500","400"));
            dataList.add(new CollectionModel(101,"12/19","200","100"));
            dataList.add(new CollectionModel(102,"13/19","300","200"));
            dataList.add(new CollectionModel(103,"14/19","400","300"));
            dataList.add(new CollectionModel(104,"15/19","500","400"));
            dataList.add(new CollectionModel(101,"12/19","200","100"));
            dataList.add(new CollectionModel(102,"13/19","300","200"));
            dataList.add(new CollectionModel(103,"14/19","400","300"));
            dataList.add(new CollectionModel(104,"15/19","500","400"));
        }
        catch (Exception e){

        }
        if(dataList.size()==0)
            Toast.makeText(CollectionHistoryShowingActivity.this, "No record found", Toast.LENGTH_LONG).show();
        return dataList;
    }
    /**
     * Public with a single View argument, the form a layout's android:onClick attribute needs; it
     * closes this screen.
     */
    public void cancleButtonClickOnBillHistoryPage(View view){
        finish();
    }
}
