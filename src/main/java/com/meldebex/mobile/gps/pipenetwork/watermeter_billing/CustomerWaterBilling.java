/*
 * Billing screen for one customer. onCreate fills name, phone and remark from intent extras. A
 * text watcher on the current-reading field then recomputes consumed units on every edit by
 * calling Amount(), which subtracts the previous reading shown on screen. Submit shows a
 * placeholder toast, and cancel shows the shared loading popup and closes the screen.
 */
package com.meldebex.mobile.gps.pipenetwork.watermeter_billing;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Customers;

import java.text.DecimalFormat;

public class CustomerWaterBilling extends AppCompatActivity {
    TextView cusName;
    TextView cusRemark;
    TextView cusPhoneNo;
    TextView cusPreviousReading;
    TextView cusConsumptionUnits;
    TextView cusPreviousDue;
    TextView cusInterest;
    TextView cusAmount;
    TextView cusTotalDues;
    EditText cusCurrentReading;
    Button billSubmitButton;

    Customers customers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_water_billing);
        setTitle("Billing");
        cusName = (TextView) findViewById(R.id.bill_cusName);
        cusRemark = (TextView) findViewById(R.id.bill_cusRemark);
        cusPhoneNo = (TextView) findViewById(R.id.bill_cusPhoneNumber);
        cusPreviousDue = (TextView) findViewById(R.id.bill_cusPreviousDue);
        cusConsumptionUnits = (TextView) findViewById(R.id.bill_cusConsumptionUnits);
        cusAmount = (TextView) findViewById(R.id.bill_cusAmount);
        cusTotalDues = (TextView) findViewById(R.id.bill_cusTotalDues);
        // This is a local lookup of the same view that Amount() later stores in cusCurrentReading
        // through its own findViewById.
        EditText currentReading = (EditText) findViewById(R.id.bill_cusCurrentReading);
        billSubmitButton = (Button) findViewById(R.id.waterbill_submit_button);
        Intent intent = getIntent();
        // getExtras() must be non-null. The intent has to carry the cusName, cusPhoneno and
        // cusRemark extras, or this line or the remark parsing throws.
        String val1 = intent.getExtras().getString("cusName");
        Log.e("Value get frm intent","this"+val1);
        cusName.setText(val1);
        String val2 = intent.getExtras().getString("cusPhoneno");
        cusPhoneNo.setText(val2);
        String val4 = intent.getExtras().getString("cusRemark");
        // The remark keeps the text between the first colon and "Phone". For example, "Remark:
        // leak near gate Phone 98" splits into " leak near gate Phone 98", then into " leak near
        // gate ". Text with no colon makes str[1] throw.
        String str[]=val4.split(":");
        String str2[]=str[1].split("Phone");
        Toast.makeText(this,"items"+str.toString(),Toast.LENGTH_LONG);
        cusRemark.setText(str2[0].toString());
        currentReading.getText().toString();
        currentReading.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Partial input such as "." or "-" makes parseDouble throw. The catch keeps typing
                // from crashing, and the units field keeps its previous value.
                try {
                    cusConsumptionUnits.setText(Amount());
                }catch (Exception ae){
                    ae.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    // consumed units: current reading minus previous reading
    public String Amount(){
        // Looks up both views on each call. A non-blank reading yields current minus previous,
        // formatted to two decimals with HALF_EVEN rounding: 1250.5 − 1200 gives "50.50". A
        // reading below the previous one gives a negative result, such as "-20.00".
        String  result;
        cusPreviousReading = (TextView) findViewById(R.id.bill_cusPreviousReading);
        cusCurrentReading = (EditText) findViewById(R.id.bill_cusCurrentReading);
        String str=cusCurrentReading.getText().toString();

        DecimalFormat decimalFormat=new DecimalFormat("####0.00");
        // Only the empty string and a single space return "0.00". Any other text, including
        // several spaces, goes to parseDouble and throws if it is not numeric.
        if(str!=""&& !str.equals("")&&str!= null && !str.equals(" ")&& !str.isEmpty() ) {
            double amount=Double.parseDouble(cusCurrentReading.getText().toString()) - Double.parseDouble(cusPreviousReading.getText().toString());
             result = decimalFormat.format(amount);
            Log.e("Currentchkkkk","is"+amount);
        }
        else {
            Log.e("value check", "is" + 0.00);
             result= "0.00";
        }
        return result;
    }
    public void billSubmitBUttonClick(View view){
        Toast.makeText(this,"Action will come soon",Toast.LENGTH_SHORT).show();
    }
    public void cancleButtonClickOnBillingPage(View view){
        // Shows MainActivity's static loading popup before finishing this activity.
        MainActivity.loadingPopup.showLoadingPopUp(CustomerWaterBilling.this);
        finish();
    }
}
