/*
 * Backs a screen for writing a comment about the currently selected article and posting it to a
 * social network, to the article's own comment store (CMS), or to both. onCreate wires the
 * layout's views, keeps submit disabled while the text is empty, and keeps at least one post
 * target checked. Subclasses supply the network-specific parts and report outcomes through the
 * request complete and error hooks, which set the four done/failed flags. The second result to
 * arrive decides whether the success or the failure dialog is shown. The CMS post runs on a
 * background thread and hands its result back to the UI thread.
 */
package com.bramelin.reader.socialMedia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

public abstract class CommentsActivityBase extends ReaderActivityBase {

	static final String TAG = CommentsActivityBase.class.getSimpleName();
	
	/**
	 * Taken from the application's current selection in onCreate and may be null, which is why
	 * several getters below check it.
	 */
	protected ContentArticle article;
	protected ScrollView mainScrollView = null;
	protected TextView articleTitleTxt = null;
	protected EditText commentEditTxt = null;
	protected Button submitBtn = null;
	protected Button cancelBtn = null;
	protected TextView postToSocialMediaTxt = null;
	protected CheckBox postToSocialMediaChB = null;
	protected CheckBox postToArticleChB = null;
	protected EditText myNameEditTxt = null;
	protected EditText myLocationEditTxt = null;
	protected ImageView socialMediaLogoImg = null;
	protected CheckBox showPictureChB = null;
	protected TextView loggedInAsTxt = null;
	protected TextView changeAccountTxt = null;
	protected String currentUserId;
	protected RelativeLayout leftCharsRL;
	protected TextView leftCharsCntTxt;
	
	/**
	 * Outcome flags for the two posts. The four result handlers set them to true and read them to
	 * decide whether a dialog should be shown yet.
	 */
	protected boolean cmsRequestDone = false;
	protected boolean cmsRequestFailed = false;
	protected boolean socialMediaRequestDone = false;
	protected boolean socialMediaRequestFailed = false;
	/**
	 * Zero means no limit: no length filter, no counter text, and the counter layout hidden. It is
	 * read during onCreate, so it must already hold its value when this base onCreate runs.
	 */
	protected int maxCommentLenght = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readerLibApplication.isSocialMedia = true;
		article = readerLibApplication.currentSelectedArticle;
		
		// The layout must provide comments_commentEditTxt and comments_LeftRL, because both are
		// used below without a null check; every other view is optional.
		setContentView(getLayoutResId());

		mainScrollView = (ScrollView) findViewById(R.id.comments_scrollView);
		articleTitleTxt = (TextView) findViewById(R.id.comments_articleTitleTxt);
		if (articleTitleTxt != null && article != null) {
			articleTitleTxt.setText(article.getTitle());
		}
		commentEditTxt = (EditText) findViewById(R.id.comments_commentEditTxt);
		commentEditTxt.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (leftCharsCntTxt != null && maxCommentLenght > 0 && s!= null) {
					 // Example: with a limit of 140 and 25 characters typed, the counter shows
					 // 115.
					 int left = maxCommentLenght - s.length();
					 String t = "" + left;
					 leftCharsCntTxt.setText(t);
				}
				// submitBtn is looked up after this watcher is added, so it can still be null
				// here.
				if (submitBtn != null && s !=null) {
					submitBtn.setEnabled(s.length()>0);
				}
			}
        });
		
		// The length filter rejects input beyond the limit, so typing alone cannot drive the
		// counter below zero; with a limit of 140, a 141st character is dropped.
		if (maxCommentLenght > 0) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxCommentLenght);
			commentEditTxt.setFilters(FilterArray);
		}
		socialMediaLogoImg = (ImageView) findViewById(R.id.comments_socialMediaLogoImg);
		if (socialMediaLogoImg != null) {
			socialMediaLogoImg.setImageResource(getLogoImgRes()); 
		}
		submitBtn = (Button) findViewById(R.id.comments_submitBtn);
		if (submitBtn != null) {
			submitBtn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onSubmitClicked();
						}
					});
			// Sets the initial enabled state, since the watcher only reacts to later text changes.
			int len = 0;
			if (commentEditTxt != null && commentEditTxt.getText() != null) {
				len = commentEditTxt.getText().length();
			}
			submitBtn.setEnabled(len>0);
		}
		cancelBtn = (Button) findViewById(R.id.comments_cancelBtn);
		if (cancelBtn != null) {
			cancelBtn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							clearFlags();
							onCancelClicked();
						}
					});
		}
		postToSocialMediaTxt = (TextView) findViewById(R.id.comments_postToSocialMediaTxt);
		if (postToSocialMediaTxt != null) {
			postToSocialMediaTxt.setText(getPostToSocialMediaLabel());
		}
		// At least one of the two post targets always stays checked
		postToSocialMediaChB = (CheckBox) findViewById(R.id.comments_postToSocialMediaChB);
		if (postToSocialMediaChB != null) {
			postToSocialMediaChB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking the other box fires that box's listener with isChecked true, which
					// does nothing, so the two listeners cannot call each other in a loop.
					if (!isChecked && postToArticleChB != null) {
						postToArticleChB.setChecked(true);
					}
				}
			});
		}
		postToArticleChB = (CheckBox) findViewById(R.id.comments_postToArticleChB);
		if (postToArticleChB != null) {
			postToArticleChB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked && postToSocialMediaChB != null) {
						postToSocialMediaChB.setChecked(true);
					}
				}
			});
		}

		myNameEditTxt = (EditText) findViewById(R.id.comments_myNameEditTxt);
		myLocationEditTxt = (EditText) findViewById(R.id.comments_myLocationEditTxt);
		loggedInAsTxt = (TextView) findViewById(R.id.comments_loggedInAsTxt);
        changeAccountTxt = (TextView) findViewById(R.id.comments_changeAccountTxt);
        if (changeAccountTxt != null) {
        	changeAccountTxt.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onLogoutClicked();
						}
					});
        	
        }
        
		showPictureChB = (CheckBox) findViewById(R.id.comments_showPictureChB);
		
		leftCharsRL = (RelativeLayout) findViewById(R.id.comments_LeftRL);		
		leftCharsCntTxt = (TextView)findViewById(R.id.comments_leftCharsCntTxt);
		// INVISIBLE rather than GONE keeps the counter's space in the layout.
		leftCharsRL.setVisibility(maxCommentLenght > 0 ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Network-specific hooks. getSocialMediaName feeds the dialog texts and the prefix match for
	 * analytics in socialMediaRequestSucceeded.
	 */
	protected abstract int getLogoImgRes();
	protected abstract String getSocialMediaName();
	protected abstract String getPostToSocialMediaLabel();
	protected abstract void initSocialMediaEngine();
	protected abstract void onSubmitClicked();
	protected abstract void onCancelClicked();
	protected abstract void onLogoutClicked();
	protected abstract void onSocialMediaEngineReady();
	
	/**
	 * Shown when the login is cancelled. Login retries initSocialMediaEngine, and Cancel clears
	 * the flags and closes the screen. The dialog is not cancelable, so one button must be chosen.
	 * It is built directly rather than through runOnUiThread, so callers must already be on the UI
	 * thread.
	 */
	protected void onInitSocialMediaEngineCancelled() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
        .setTitle("Login to " + getSocialMediaName())
        .setMessage("You must log in to " + getSocialMediaName() + " to continue.")
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton("Login", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				initSocialMediaEngine();
			}
		})
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				clearFlags();
				finish();
			}
		})
        .setCancelable(false);
        dialog.show();
        dismissProgressDialog();
	}
	/**
	 * Posts itself to the UI thread, so it may be called from any thread.
	 */
	public void showReLoginInformationDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				String information = getResources().getString(R.string.change_account, getSocialMediaName()); 
				AlertDialog alertDialog = new AlertDialog.Builder(CommentsActivityBase.this).create();
		        alertDialog.setTitle("Information");
		        alertDialog.setMessage(information);
		        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        		dialog.dismiss();
		        }
		        });
		        alertDialog.show();
			}
		});
	}
	/**
	 * Accepts a null exception, logs what it has, then shows the same retry dialog as the
	 * no-argument version.
	 */
	protected void onInitSocialMediaEngineError(Exception ex) {
		if (ex != null) {
			Log.d(TAG, "Error: " + ex.getMessage());
			ex.printStackTrace();
		} else {
			Log.e(TAG, "onInitSocialMediaEngineError with ex==null");
		}
		onInitSocialMediaEngineError();
	}
	
	/**
	 * Wrapped in runOnUiThread so engine callbacks can call it from a worker thread. Retry runs
	 * initSocialMediaEngine again, and Cancel closes the screen.
	 */
	protected void onInitSocialMediaEngineError() {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(CommentsActivityBase.this)
				.setTitle(getSocialMediaName())
		        .setMessage("Can't connect to " + getSocialMediaName() + ".")
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						initSocialMediaEngine();
					}
				})
		        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		finish();
		        	}
		        }).setCancelable(false);
		        dialog.show();
		        dismissProgressDialog();
			}
		});
	}
	/**
	 * The exception is not inspected; these four hooks only forward to the flag handlers and can
	 * be overridden.
	 */
	protected void onSocialMediaRequestError(Exception ex) {
		socialMediaRequestFaild();
	}
	protected void onSocialMediaRequestComplete() {
		socialMediaRequestSucceeded();
	}
	protected void onCmsRequestError(Exception ex) {
		cmsRequestFaild();
	}
	protected void onCmsRequestComplete() {
		cmsRequestSucceeded();
	}
	
	/**
	 * Records success, tracks an analytics event when the network name starts with one of the
	 * three known prefixes (other names are not tracked), then shows success only if the CMS side
	 * is not pending.
	 */
	protected void socialMediaRequestSucceeded() {
		socialMediaRequestDone = true;

		String socialMediaName = getSocialMediaName();
		String linkEventAction = null;
		if (socialMediaName != null) {
			if (socialMediaName.startsWith("Facebook")) {
				linkEventAction = "Facebook success";
			} else if (socialMediaName.startsWith("Twitter")) {
				linkEventAction = "Twitter success";
			} else if (socialMediaName.startsWith("LinkedIn")) {
				linkEventAction = "LinkedIn success";
			}
		}
		if (linkEventAction != null && article != null) {
			readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(article, linkEventAction, "");
		}

		// Example: if only the social box is checked, getPostToCms is false and the dialog appears
		// at once. If both are checked and the CMS post has already succeeded, it appears now.
		// Otherwise cmsRequestSucceeded shows it later.
		if (!getPostToCms() || (cmsRequestDone && !cmsRequestFailed)) {
			dismissProgressDialog();
			showSuccessAlertDialog();
		}
	}
	
	/**
	 * Shows the failure dialog unless the CMS post already failed, because that failure already
	 * showed it. Failure does not set socialMediaRequestDone, so a later CMS success shows nothing
	 * while the social box is checked.
	 */
	protected void socialMediaRequestFaild() {
		socialMediaRequestFailed = true;
		if (!cmsRequestFailed) {
			dismissProgressDialog();
			showFailedAlertDialog();
		}
		
	}
	
	/**
	 * Mirrors socialMediaRequestSucceeded. Example: if both boxes are checked and the social post
	 * has not finished yet, nothing is shown here and the social success handler shows the dialog
	 * instead.
	 */
	protected void cmsRequestSucceeded() {
		cmsRequestDone = true;
		if (getPostToCms() && (!getPostToSocialMedia() ||
				(socialMediaRequestDone && !socialMediaRequestFailed))) {
			dismissProgressDialog();
			showSuccessAlertDialog();
		}
	}
	
	/**
	 * Skips the dialog when the social post already failed, so one failed pair produces one
	 * failure dialog.
	 */
	protected void cmsRequestFaild() {
		cmsRequestFailed = true;
		if (!socialMediaRequestFailed) {
			dismissProgressDialog();
			showFailedAlertDialog();
		}
	}
	
	/**
	 * Used when the article box is unchecked; the CMS variant below adds the approval notice.
	 */
	private String getNoCMSPostPopupAlertMessage()
	{
		return "Your comment has been sent!";
	}
	
	
	private String getCMSPostPopupAlertMessage()
	{
		return "Your comment has been sent and is waiting to be approved.";
	}
	
	/**
	 * Picks its message from the article box at the moment it runs. Ok clears the flags, opens the
	 * current issue and closes this screen.
	 */
	private void showSuccessAlertDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
		
				String s;
				if(getPostToCms())
				{
					s = getCMSPostPopupAlertMessage();
				}
				else
				{
					s = getNoCMSPostPopupAlertMessage();
				}
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(CommentsActivityBase.this)
			        .setTitle("Comment sent")
			        .setMessage(s)
			        .setIcon(android.R.drawable.ic_dialog_info)
			        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							clearFlags();
							openCurrentIssue();
							finish();
						}
					})
			        .setCancelable(false);
		        dialog.show();
			}
		});
	}
	
	/**
	 * Unlike the success dialog, this is built on the calling thread, so it relies on the failure
	 * handlers being reached on the UI thread; sendCommentToCms ensures this for the CMS side.
	 */
	private void showFailedAlertDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
	        .setTitle("Connection failed")
	        .setMessage("Unable to post comment.")
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					clearFlags();
					openCurrentIssue();
					finish();
				}
			})
	        .setCancelable(false);
        dialog.show();
	}
	
	/**
	 * These three read their fields without null checks, so layouts that use them must contain
	 * those views.
	 */
	protected String getCmsDisplayUserName() {
		return myNameEditTxt.getText().toString();
	}
	protected String getLocation() {
		return myLocationEditTxt.getText().toString();
	}
	protected String getCommentText() {
		return commentEditTxt.getText().toString();
	}
	/**
	 * Returns an empty string when the box is absent or unchecked, or when no user id is known.
	 */
	protected String getPictureId() {
		String res = "";
		if (showPictureChB != null && showPictureChB.isChecked()) {
			if (currentUserId != null) {
				res = currentUserId;
			}
		}
		return res;
	}	
	
	/**
	 * A missing checkbox counts as unchecked.
	 */
	protected Boolean getPostToCms() {
		return (postToArticleChB != null) ? Boolean.valueOf(postToArticleChB.isChecked()) : Boolean.valueOf(false);
	}	
	protected Boolean getPostToSocialMedia() {
		return (postToSocialMediaChB != null) ? Boolean.valueOf(postToSocialMediaChB.isChecked()) : Boolean.valueOf(false);
	}	
	/**
	 * Takes the last path segment of the article URL. Example: "x/articles/123" gives "123".
	 * Because split drops trailing empty strings, "x/articles/123/" also gives "123".
	 */
	protected String getArticleGuid() {
		String s;
		if (article != null) {
			String [] arr = article.getUrl().split("/");
			s = arr[arr.length-1];
		} else {
			s = "";
		}
		return s;
	}
	
	/**
	 * Falls back to a fixed placeholder URL when the article has no image; otherwise it appends
	 * w=80&h=80 query parameters to the image URL.
	 */
	protected String getArticleImageUrl()
	{	
		String imageUrl = "http://noimg12432434.com";
		
		if(article.getImageUrl() != null && article.getImageUrl().length() > 0)
		{
			imageUrl = article.getImageUrl() + "?w=80&h=80";
		}

		return imageUrl;
	}	
	
	protected String getExternalArticleUrl_Regular() {

		// The template receives the article GUID as its first argument and the title as its
		// second. With no article, the result is an empty string.
		return article != null ? String.format(VarsBase.socialMedia_ArticleUrlTemplate, getArticleGuid(), article.getTitle() ) : "";
	}

	abstract protected String getArticleLinkText();
	/**
	 * Default external link; subclasses can override it to use a different form.
	 */
	protected String getExternalArticleUrl() {
		return getExternalArticleUrl_Regular();
	}


	protected void sendCommentToCms(final String articleGuid, final String socialMedia, final String accountName, 
										final String accountId, final String location, final String commentText, final Boolean publishWithCms, final String profileImage) {
		
		// The HTTP call runs off the UI thread. Every outcome is posted back with runOnUiThread,
		// so the flag handlers and dialogs always run on the UI thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					String reqUrl = VarsBase.socialMedia_PostCommentUrl + "/" + articleGuid;
					
					// The profile image is only sent when the show-picture box is checked
					Boolean result;

					if (showPictureChB != null && showPictureChB.isChecked()) {
						
						result = HttpConnection.sendCommentToCMS(reqUrl, articleGuid, socialMedia, accountName, accountId, location, commentText, publishWithCms, profileImage);
					}
					else
					{
						result = HttpConnection.sendCommentToCMS(reqUrl, articleGuid, socialMedia, accountName, accountId, location, commentText, publishWithCms, "");
					}
					
					// A false result is reported as an error with a null exception. A null result
					// would throw NullPointerException on unboxing and would be caught below.
					if (result) {
						runOnUiThread(new Runnable() {
							public void run() {
								onCmsRequestComplete();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								onCmsRequestError(null);
							}
						});
					}
				} catch (Exception e) {
					// Any exception, whether from the network or from elsewhere in the block, is
					// routed to onCmsRequestError with that exception.
					Log.e(TAG, "Error: " + e.getMessage());
					final Exception ex = e;
					runOnUiThread(new Runnable() {
						public void run() {
							onCmsRequestError(ex);
						}
					});
				}
			} // run
		});
		thread.start();
	}
	
	@Override
	public void onBackPressed() {
		// Back opens the current issue rather than simply returning to the previous screen.
		openCurrentIssue();
		finish();
	}

	@Override
	public void selectItem(Content issue) {
		super.selectItem(issue);
		
		// Clears the feed and article selection before opening the article list, so that list
		// starts without a selection. This screen then closes.
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		Intent i = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
		startActivity(i);
        finish();	
	}

	/**
	 * Always false for comment screens.
	 */
	protected boolean useFullScreenMode() {
		return false;
	}
}
