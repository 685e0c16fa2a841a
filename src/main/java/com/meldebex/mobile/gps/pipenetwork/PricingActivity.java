/*
 * Shows pricing plans as a column of tappable cards, each filled from the pricing_item layout. A
 * free demo card is added first; inapp then starts in-app billing setup through IabHelper, and on
 * success queries every SKU in skuList. It adds one card per registration SKU, showing its title,
 * description and price, and appends the renew_one price to the description of every SKU except
 * the trial. Each card's price is recorded in skuPrice in creation order. Tapping a card passes
 * that position to RegisterNewOrgByPayment.setLicenseTypeSpinnerPos and closes the screen.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.meldebex.mobile.gps.pipenetwork.util.IabHelper;
import com.meldebex.mobile.gps.pipenetwork.util.IabResult;
import com.meldebex.mobile.gps.pipenetwork.util.Inventory;

import java.util.ArrayList;
import java.util.List;

public class PricingActivity extends AppCompatActivity {
    IabHelper mHelper;
    LinearLayout parentLayout;
    /**
     * skuList also holds the renewal SKU so its price can be queried; skuRegisterList leaves it
     * out, so no card is made for renewal.
     */
    List<String>skuList,skuRegisterList;
    String skuRenewal;
    /**
     * Parallel to card order: index 0 is the demo card, followed by the registration SKUs in
     * skuRegisterList order.
     */
    List<String>skuPrice;
    /**
     * Set to true once billing setup succeeds.
     */
    boolean inAppInitialised=false;
   //صفحة الاسعار
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pricing);
        try {
            getSupportActionBar().setTitle("Pricing Plans");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.roundicon);
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }

        parentLayout=(LinearLayout)findViewById(R.id.activity_pricing);

        skuList = new ArrayList<> ();
        skuList.add("pipelinemap_trial_register");
        skuList.add("pipelinemap_one_register");
        skuList.add("pipelinemap_two_register");
        skuList.add("pipelinemap_three_register");
        skuList.add("renew_one");

        skuRenewal="renew_one";
        skuRegisterList = new ArrayList<> ();
        skuRegisterList.add("pipelinemap_trial_register");
        skuRegisterList.add("pipelinemap_one_register");
        skuRegisterList.add("pipelinemap_two_register");
        skuRegisterList.add("pipelinemap_three_register");

        skuPrice=new ArrayList<>();

        // Added before billing starts, so the free plan always appears and always takes index 0.
        createPricingItem(getResources().getString(R.string.demo),getResources().getString(R.string.demo_des),
                getResources().getString(R.string.free));

        inapp();
    }
    private void inapp() {
        // the public key is read from the app_key resource
        try {
            // The public key is read from the app_key resource and handed to IabHelper.
            String base64EncodedPublicKey=getResources().getString(R.string.app_key);
            mHelper = new IabHelper(this, base64EncodedPublicKey);
            mHelper.startSetup(new
                   IabHelper.OnIabSetupFinishedListener() {
                       public void onIabSetupFinished(IabResult result) {
                           if (!result.isSuccess()) {
                               // When setup fails, the result is only logged and the demo card is
                               // the only card shown.
                               Log.d("PricingActivity", "In-appfailed:" + result);
                           }
                           else {
                               Log.d("PricingActivity", "In-app OK");
                               inAppInitialised=true;
                               mHelper.queryInventoryAsync(true,skuList,new IabHelper.QueryInventoryFinishedListener() {
                                           @Override
                                           public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                               if (!result.isFailure()) {
                                                   String title="";

                                                   // The loop order fixes the card order, and so the
                                                   // index each card later reports.
                                                   for (String sku:skuRegisterList){
                                                       title = inv.getSkuDetails(sku).getTitle();
                                                       String renewable;
                                                       renewable="\n"+getResources().getString(R.string.renewal_cost)+" "+
                                                               inv.getSkuDetails(skuRenewal).getPrice()+" "+getResources().getString(R.string.per_user)+"\n"+getResources().getString(R.string.renewal_des);
                                                       // The trial plan shows its own description without
                                                       // the renewal text.
                                                       if (sku.equals("pipelinemap_trial_register")){
                                                           renewable="";
                                                       }

                                                       String des = inv.getSkuDetails(sku).getDescription()+(renewable);
                                                       // Expects a store title that contains " (": for
                                                       // example "Pipline Map One User (X)" becomes " One
                                                       // User (X)" and then " One User".
                                                       title=title.replaceAll("Pipline Map","");
                                                       title=title.substring(0, title.indexOf(" ("));
                                                       String price = inv.getSkuDetails(sku).getPrice();

                                                       createPricingItem(title,des,price);
                                                   }
                                               }
                                           }
                                       });
                            } } });
        }
        catch (Exception e){
            Log.d("PricingActivity", e.toString());
        }


    }
    /**
     * With attachToRoot set to true, inflate returns the new RelativeLayout wrapper, so
     * view.findViewById looks inside this card only.
     */
    private void createPricingItem(String title,String des,String price){
        RelativeLayout rel=new RelativeLayout(this);
        LayoutInflater linflate = LayoutInflater.from(this);
        View view = linflate.inflate(R.layout.pricing_item, rel,true);
        RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

        TextView titleTxt=(TextView)view.findViewById(R.id.pricing_title_txt);
        TextView desTxt=(TextView)view.findViewById(R.id.pricing_des_txt);
        TextView priceTxt=(TextView)view.findViewById(R.id.price_txt);
        titleTxt.setText(title);
        desTxt.setText(des);
        priceTxt.setText(price);
        // The recorded price lets the click handler find this card's position later.
        skuPrice.add(price);
        final RelativeLayout tempLayout=(RelativeLayout)view.findViewById(R.id.pricing_item);
        tempLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // indexOf returns the first match, so cards with identical price strings report
                // the index of the earliest of them.
                RegisterNewOrgByPayment.setLicenseTypeSpinnerPos(skuPrice.indexOf(price));
                finish();
            }
        });
        parentLayout.addView(view, p);
    }


}
