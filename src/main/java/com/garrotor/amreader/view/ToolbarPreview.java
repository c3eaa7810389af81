/*
 * A purchase bar inflated from "toolbar_preview", with a buy area sized to 80 percent of the
 * screen width and a price label. Tapping the buy area passes the issue stored by setIssue to the
 * PurchaseListener, which is the hosting context cast in every constructor.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Issue;

public class ToolbarPreview extends LinearLayout implements
		View.OnClickListener {
	
	Button arrowButton;
	
	TextView priceText;
	
	ViewGroup buyIssueLayout;
	
	LayoutInflater inflater;
	
	Context context;
	
	Resources resources;
	
	PurchaseListener purchaseListener;
	
	Issue issue;

	String packageName;

	/**
	 * The context must implement PurchaseListener, or the cast throws ClassCastException.
	 */
	public ToolbarPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		purchaseListener = (PurchaseListener)this.context;
		initViews();
	}
	
	public ToolbarPreview(Context context) {
		super(context);
		this.context = context;
		purchaseListener = (PurchaseListener)this.context;
		initViews();
	}

	public ToolbarPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		purchaseListener = (PurchaseListener)this.context;
		initViews();
	}

	private void initViews() {
		resources = context.getResources();
		packageName = context.getPackageName();
		// Inflation and wiring run only while inflater is still null, so a second call would not
		// inflate the layout again.
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
			inflater.inflate(resources.getIdentifier("toolbar_preview",
					"layout", packageName), this);
			arrowButton = (Button) findViewById(resources.getIdentifier(
					"btn_arr", "id", packageName));
			buyIssueLayout = (ViewGroup) findViewById(resources.getIdentifier(
					"rl_buy_issue", "id", packageName));
			priceText = (TextView) findViewById(resources.getIdentifier("tv_price", "id", packageName));
			
			buyIssueLayout.setOnClickListener(this);
			
			computeBuyWidth();
			
			styleBuyLayout();
			
		}
	}
	
	private void computeBuyWidth() {
		int width = ReaderApplication.getInstance().getScreenWidth();
		
		// Integer arithmetic multiplies first: a width of 1080 gives 864 px, and 1079 gives 863.
		buyIssueLayout.setLayoutParams(new LayoutParams(width*8/10, LayoutParams.WRAP_CONTENT));
	}
	
	private void styleBuyLayout() {
		ViewStyler.styleLayout(buyIssueLayout, null);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == buyIssueLayout.getId()) {
			// Sends whatever setIssue last stored, which is null if it was never called.
			purchaseListener.onBuyIssue(issue);
		}
	}
	
	public void setIssue(Issue issue) {
		this.issue = issue;
	}
	
	public void setPriceIssue(String price) {
		try {
			// An empty price leaves the arrow and the text as they were; a null price throws, the
			// exception's stack trace is printed, and nothing changes.
			if (!price.isEmpty()) {
				arrowButton.setVisibility(VISIBLE);
				priceText.setText(price);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
