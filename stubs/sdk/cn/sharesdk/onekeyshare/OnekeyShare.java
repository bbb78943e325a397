/*
 * Stand-in for ShareSDK's OnekeyShare share panel: show() opens a plain dialog that lists each custom logo's label
 * (a click runs its listener) and one item that hands title, text and url to the system share sheet.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class OnekeyShare {
	private String title = "";
	private String text = "";
	private String url = "";
	private final List<String> labels = new ArrayList<String>();
	private final List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The title URL and the URL share one field in this stub, so whichever setter runs last wins;
	 * ShareSDK keeps the two apart.
	 */
	public void setTitleUrl(String titleUrl) {
		this.url = titleUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The image URL is dropped here, unlike ShareSDK, which shares the picture.
	 */
	public void setImageUrl(String imageUrl) {
	}

	public void setViewToShare(View view) {
	}

	public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
		labels.add(label);
		listeners.add(listener);
	}

	public void show(final Context context) {
		List<String> items = new ArrayList<String>(labels);
		items.add("Share");
		new AlertDialog.Builder(context).setTitle(title)
				.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which < listeners.size()) {
							listeners.get(which).onClick(null);
						} else {
							Intent send = new Intent(Intent.ACTION_SEND);
							send.setType("text/plain");
							send.putExtra(Intent.EXTRA_SUBJECT, title);
							send.putExtra(Intent.EXTRA_TEXT, text + " " + url);
							context.startActivity(Intent.createChooser(send, title));
						}
					}
				}).show();
	}
}
