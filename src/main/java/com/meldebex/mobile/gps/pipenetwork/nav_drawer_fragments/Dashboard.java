/*
 * Fetches dashboard counts from the server and draws them as a pie chart of route status and a
 * stacked bar chart of incident history. onCreateView resets the shared chart state, queues the
 * request, and builds the pie chart with the local count of unsaved routes. The static response()
 * callback then parses the reply, adds two pie slices and builds the bar chart. Nearly all state
 * lives in static fields, so response() and lockDashboardOrientation() depend on onCreateView
 * having set context, activity, the layouts and the pie chart objects first.
 */
package com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.model.DBhelper;

import java.util.GregorianCalendar;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Dashboard extends Fragment{
	
	static Activity activity;
	/**
	 * Slice colors by index: 0 for unsaved routes, 1 for orphan, 2 for clustered.
	 */
	private static int[] COLORS = new int[] { MainActivity.graph1,
			MainActivity.graph2, MainActivity.graph3, MainActivity.graph4 };
	/**
	 * The pie data and its renderer must grow together, one SimpleSeriesRenderer per slice,
	 * because the long-click listener indexes renderers by slice position.
	 */
	private static CategorySeries mSeries = new CategorySeries("");
	private static DefaultRenderer mRenderer = new DefaultRenderer();
	static LinearLayout linearLayout,linearLayout2;
	private static GraphicalView mChartView,mChartView2;
	static Context context;
	TextView usertxt,orgtxt;
	/**
	 * Static so the response callback can add it to the orphan and clustered totals when deciding
	 * whether to show the welcome screen.
	 */
	static int unsaved_count=0;
	static RelativeLayout welcomeLayout;
	static ImageView welcomelogo;
	int value = 0;
	int prev = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_dashboard, container,
				false);	
		activity=getActivity();
		context=getActivity();
		
		checkAndShowAds(rootView);
		welcomeLayout = (RelativeLayout) rootView.findViewById(R.id.welcomelayout);
		welcomelogo=(ImageView) rootView.findViewById(R.id.dashboard_logo);
		
		orgtxt=(TextView) rootView.findViewById(R.id.orgtxt);
		if(LoginActivity.orgName!=null)
			orgtxt.setText(LoginActivity.orgName);
		usertxt=(TextView) rootView.findViewById(R.id.usertxt);
		if(LoginActivity.fullName!=null)
			usertxt.setText(LoginActivity.fullName);			
		
		// Static fields outlive the fragment, so the charts, series and renderer are recreated
		// here; otherwise slices from an earlier view would be drawn again.
		mChartView=null;
		mChartView2=null;
		mSeries=new CategorySeries("");
		mRenderer=new DefaultRenderer();
		
		linearLayout = (LinearLayout) rootView.findViewById(R.id.chart);
		linearLayout2 = (LinearLayout) rootView.findViewById(R.id.linechart);
		
		// Queued before the pie chart exists, but the reply is handled through Volley's listener.
		// With Volley's default main-thread delivery, that listener runs only after this method
		// returns, by which time mChartView is set.
		requestDashboardInfo();

		// Setting up the Pie Chart
		setUpPieChart();

		// Only the pie chart is attached here; the bar chart is attached in response() once its
		// data arrives.
		linearLayout.addView(mChartView);
		return rootView;		
		
	}
	
	private void setUpPieChart(){
		
		// The view is created before the renderer is configured; the later settings still take
		// effect because insertValue repaints after each change.
		mChartView = ChartFactory.getPieChartView(getActivity(), mSeries, mRenderer);
		mRenderer.setStartAngle(180);
		mRenderer.setLabelsColor(getResources().getColor(R.color.colorPrimaryDark));
		mRenderer.setChartTitle(context.getResources().getString(R.string.route_status));
		mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.text_size_small));
		mRenderer.setChartTitleTextSize(getResources().getDimension(R.dimen.text_size_medium_large));
		mRenderer.setClickEnabled(true);
		mRenderer.setShowLegend(false);
		mRenderer.setPanEnabled(false);
		mRenderer.setZoomEnabled(false);
		mRenderer.setDisplayValues(true);
		
		// The unsaved slice is added only when there is at least one unsaved route, so it takes
		// slice index 0 only in that case.
		DBhelper dBhelper = new DBhelper(context);
		unsaved_count=dBhelper.getListOfUnSavedRoute().size();
		if(unsaved_count > 0)
			insertValue(unsaved_count,context.getResources().getString(R.string.unsaved), COLORS[0]);
		setUpListener();
		
		
	}
	/**
	 * Adds a slice and its matching color renderer in the same call, which keeps slice count and
	 * renderer count equal, then repaints the shared chart view.
	 */
	private static void insertValue(double value, String name, int color) {
		mSeries.add(name, value);
		SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
		renderer.setColor(color);
		mRenderer.addSeriesRenderer(renderer);
		mChartView.repaint();
	}

	
	private void setUpListener(){
		//Highlight the pie slice that was long-clicked
		mChartView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returns null when the long press is not over a slice, and then nothing changes.
				SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();

				if (seriesSelection != null) {
					Log.d("Chart clicked", "ID=" + seriesSelection.getPointIndex() + " " + seriesSelection.getSeriesIndex());
		              // Exactly one slice ends up highlighted: the one whose index equals the
		              // selected point, with every other slice cleared.
		              for(int i=0;i<mSeries.getItemCount();i++){
		            	  mRenderer.getSeriesRendererAt(i).setHighlighted(i == seriesSelection.getPointIndex());
		              }
		              mChartView.repaint();
				}
				// Returning false leaves the long click unconsumed.
				return false;
				
			}
		});
	}
		
	/**
	 * Expects four entries in each array; x positions 1 to 4 map to label[0] to label[3].
	 */
	private static void stackedBarChart(int[] orphan,int[] clustered,String[] label){
		int[] x = { 1, 2, 3, 4};
		
        // Creating an XYSeries for Column
        XYSeries orphanSeries = new XYSeries(context.getResources().getString(R.string.unattended));
        XYSeries clusteredSeries = new XYSeries(context.getResources().getString(R.string.resolved));
        int max=0;
        // Adding data to Column Series
        for (int i = 0; i < x.length; i++) {
            // orphanSeries receives the clustered values and clusteredSeries the orphan values;
            // max tracks the tallest stacked column, e.g. 3 plus 4 gives 7.
            orphanSeries.add(x[i], clustered[i]);
            clusteredSeries.add(x[i],orphan[i]);
            int totalCount = orphan[i]+clustered[i];
            
            if(totalCount > max){
            	max = totalCount;
            }
        }
 
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
 
        // Adding Column Series to dataset
        dataset.addSeries(clusteredSeries);
        // Renderers are matched to series by index, so clusteredSeries, added first, is drawn by
        // orphanRenderer (graph3) and orphanSeries by clusteredRenderer (graph1).
        dataset.addSeries(orphanSeries);
        XYSeriesRenderer orphanRenderer = new XYSeriesRenderer();
        orphanRenderer.setColor(MainActivity.graph3);
        orphanRenderer.setChartValuesTextSize(context.getResources().getDimension(R.dimen.text_size_smallest));
        orphanRenderer.setChartValuesTextAlign(Paint.Align.CENTER);
        orphanRenderer.setDisplayChartValues(true);
        
        XYSeriesRenderer clusteredRenderer = new XYSeriesRenderer();
        clusteredRenderer.setColor(MainActivity.graph1);
        clusteredRenderer.setChartValuesTextSize(context.getResources().getDimension(R.dimen.text_size_smallest));
        clusteredRenderer.setChartValuesTextAlign(Paint.Align.CENTER);
        clusteredRenderer.setChartValuesSpacing(context.getResources().getDimension(R.dimen.graph_offset));
        clusteredRenderer.setDisplayChartValues(true);
 
        // This local renderer shadows the static pie renderer of the same name, so the pie
        // settings are untouched.
        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
        // Zero numeric x labels, so only the text labels added below appear under the bars.
        mRenderer.setXLabels(0);
        mRenderer.setChartTitle(context.getResources().getString(R.string.incident_history));
        mRenderer.setXTitle("");
        mRenderer.setYTitle(context.getResources().getString(R.string.no_of_incidents));
        mRenderer.setChartTitleTextSize(context.getResources().getDimension(R.dimen.text_size_medium_large));
        mRenderer.setLabelsTextSize(context.getResources().getDimension(R.dimen.text_size_smallest));
        mRenderer.setAxisTitleTextSize(context.getResources().getDimension(R.dimen.text_size_small));
        mRenderer.setLabelsColor(context.getResources().getColor(R.color.colorPrimaryDark));
        mRenderer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        
        mRenderer.setYLabelsColor(0,  context.getResources().getColor(R.color.colorPrimaryDark));
        mRenderer.setXLabelsColor(context.getResources().getColor(R.color.colorPrimaryDark));
        mRenderer.setMarginsColor(Color.argb(0, 0xff, 0, 0));
        mRenderer.setPanEnabled(false, false);
        mRenderer.setShowLegend(false);
        mRenderer.setZoomEnabled(false, false);
        
        mRenderer.setMargins(new int[] { 0, (int) context.getResources().getDimension(R.dimen.graph_margin)/2, 0, 0 });
        
        
        mRenderer.setPanLimits(new double[] { -10, 10, -10, 10 });
        
        //x-axis
        mRenderer.setXAxisMax(x.length+1);
        mRenderer.setXAxisMin(0);
        
        //y-axis
        mRenderer.setYAxisMin(0);
        // Leaves headroom of half the tallest column, using integer division: max 7 gives 7 + 3 =
        // 10.
        mRenderer.setYAxisMax(max+(max/2));
        
        for(int i=0;i<x.length;i++)
        {
        	mRenderer.addXTextLabel(i+1,label[i]);
        }
        
        
 
        mRenderer.addSeriesRenderer(orphanRenderer);
        mRenderer.addSeriesRenderer(clusteredRenderer);
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setYLabelsAlign(Paint.Align.CENTER);
        
		mRenderer.setBarSpacing(0.5);
        // HEAPED stacks the two series in one column per x position.
        mChartView2 = ChartFactory.getBarChartView(context, dataset, mRenderer, BarChart.Type.HEAPED);
        mChartView2.repaint();
    }
	
	 private void checkAndShowAds(View rootView) {
		 
		 // Ads are shown only when the paid version has expired; otherwise the ad view keeps its
		 // layout visibility.
		 if(LoginActivity.isPaidVersionExpired)
		 {
    		MobileAds.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.banner_ad_unit_id));
    		AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
    		mAdView.setVisibility(View.VISIBLE);
    		AdRequest.Builder adRequestBuilder = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("54FB968CE27CAC9CCF2C9554B457F649")		
			.setGender(AdRequest.GENDER_MALE).setBirthday( new GregorianCalendar(1980, 1, 1).getTime() );
    		// Location is added to the ad request only when it is known.
    		if( MainActivity.locationForAd != null)
    			adRequestBuilder.setLocation(MainActivity.locationForAd);
    		
    		mAdView.loadAd(adRequestBuilder.build());
		 }
	 }
	 
	public void requestDashboardInfo(){
		
		// The loading popup opened here is dismissed in response() or in the error listener.
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		// The server URL is the MainActivity.ip prefix followed by this path, with the
		// organisation id as a query parameter.
		String dynamicUrl = "GetDashBoardInfo?orgId=" + MainActivity.orgId;
		String api_req=MainActivity.ip + dynamicUrl;
		Log.e("api_req", api_req);
		StringRequest strReq = new StringRequest(Request.Method.GET,
				api_req, new Response.Listener<String>() {

			@Override
	       public void onResponse(String response) {
	        	Dashboard.response(response);
	        	
	        }
	   }, new Response.ErrorListener() {

			@Override
	       public void onErrorResponse(VolleyError error) {
	            VolleyLog.d("Result", "Error: " + error.getMessage());
	            MainActivity.loadingPopup.dismissLoadingPopup();
	            // A network failure only dismisses the popup and shows a toast; the pie chart
	            // keeps whatever slices it already had.
	            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
	        }
	   });

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, "api_req");	

	}
	
	public static void response(String response){
		Log.e("api_req","Response Came");
		MainActivity.loadingPopup.dismissLoadingPopup();
		// A reply of exactly "0" or an empty reply is treated as a failure. Note that matches()
		// needs the whole string to be "0".
		if(response.matches("0") || response.isEmpty()){
			Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
		}else{
		try {
			// Expected layout: clustered#orphan#label,a,b#label,a,b#label,a,b#label,a,b. For
			// example, "5#3#..." gives clustered 5 and orphan 3.
			String[] rawArray= response.split("#");
			
			double orphan = Double.parseDouble(rawArray[1]);
			double clustered = Double.parseDouble(rawArray[0]);
					
			// The help message depends on tutorial mode 0 or 1, and in mode 0 also on whether
			// orgId is 4; other modes set no message.
			if(MainActivity.isTutorialMode==0){
				if(MainActivity.orgId==4){
					MainActivity.setMsgGettingStarted(context.getResources().getString(R.string.help_getting_started_demo),true);	
				}else{
					MainActivity.setMsgGettingStarted(context.getResources().getString(R.string.help_getting_started1),true);
				}					
			}else if(MainActivity.isTutorialMode==1){
				MainActivity.setMsgGettingStarted(context.getResources().getString(R.string.help_getting_started3),true);
			}
			
			
			insertValue(orphan, context.getResources().getString(R.string.orphan), COLORS[1]);
			insertValue(clustered, context.getResources().getString(R.string.clustered), COLORS[2]);
			
			// With no orphan, clustered or unsaved routes, both charts are hidden and the welcome
			// layout with its logo is shown instead; the bar chart is still built below.
			if(orphan+clustered+unsaved_count <= 0){
				linearLayout.setVisibility(View.GONE);
				linearLayout2.setVisibility(View.GONE);
				welcomeLayout.setVisibility(View.VISIBLE);
				welcomelogo.setImageDrawable(context.getResources().getDrawable(R.drawable.iconnew_transparent));
			}
			
			int[] orphanArray = new int[4];
			int[] clusteredArray = new int[4];
			String[] label = new String[4];
			
			for(int i=0;i<4;i++){
				// Each of the four history entries is "label,a,b", with a going to orphanArray and
				// b to clusteredArray.
				String[] labelNValues = rawArray[i+2].split(",");
				label[i] = labelNValues[0];
				orphanArray[i] = Integer.parseInt(labelNValues[1]);
				clusteredArray[i] =Integer.parseInt( labelNValues[2]);
			}
			
			stackedBarChart(orphanArray, clusteredArray, label);
			
			linearLayout2.addView(mChartView2);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		
	}
	
	/**
	 * Locking pins the activity to its current orientation, portrait or landscape, so it is not
	 * recreated on rotation; unlocking hands control back to the system. It uses the activity
	 * saved by the latest onCreateView.
	 */
	public static void lockDashboardOrientation(boolean toLock){
		if(toLock){
			if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else{
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}else{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

}
