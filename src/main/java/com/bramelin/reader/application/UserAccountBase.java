/*
 * Base login screen that authenticates a user and then moves on to another activity. onCreate sets
 * the layout chosen by getLayoutResId and reads two optional extras: the class to open on success
 * and whether to hide cancel. init then attaches handlers to whichever views the layout contains.
 * loginPressed requires both fields to be filled, then runs AuthenticateAsyncTask. That task shows
 * a progress dialog, authenticates off the UI thread and passes the HTTP status to
 * didReceiveResponse. A 200 leads to finishWithSuccess, a 401 shows an alert with placeholders
 * filled from the field hints, and any other code shows a toast.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.reader.lib.helper.ClearCache;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.IOException;
import java.net.HttpURLConnection;

public class UserAccountBase extends ReaderActivityBase {
    protected EditText login;
    protected EditText password;
    protected Button okBtn;
    protected Button cancelBtn;
    protected Button btnGoToWebsite;
    protected Button btnMembershipServices;
    protected Button btnForgotID;
    protected String _username;
    /**
     * CLASS_NAME_PARAM is the extra key carrying the Class to open after a successful login.
     */
    public static final String CLASS_NAME_PARAM = "UserAccountBase_className";
    public static final String HIDE_CANCEL_BUTTON = "hideCancelButtonKey";
	public static final String IGNORE_CURRENT_ISSUE = "UserAccountBase_ignoreCurrentIssue";
	protected boolean hideCancelButton = false;
	
	/**
	 * When this is null, finishWithSuccess falls back to the application's issue list class.
	 */
	Class<?> activityToCreateOnSuccess = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before init, because init looks up views in it. Subclasses pick
		// the layout by overriding getLayoutResId.
		setContentView(getLayoutResId());
		
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(CLASS_NAME_PARAM)) {
			// The extra must hold a Class object; any other type makes this cast throw.
			activityToCreateOnSuccess = (Class<?>) getIntent().getExtras().get(
					CLASS_NAME_PARAM);
		}
		
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(HIDE_CANCEL_BUTTON)) 
		{
			hideCancelButton = getIntent().getExtras().getBoolean(HIDE_CANCEL_BUTTON);
		}
		
		// init runs after hideCancelButton has been read, because init uses it to hide the cancel
		// button.
		init();

	}
	
	@Override
    public void selectItem(Content issue) {
		super.selectItem(issue);
		
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		
    	Intent i = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
    	startActivity(i);
    	finish();
    }

    protected void contactMembershipServices(){		
		// The recipient comes from a mailto resource string. Its To address is placed in an email
		// intent offered through a chooser. If no activity can handle that, an alert asks the user
		// to configure email.
		MailTo mt = MailTo.parse(getString(R.string.userAccount_btnMembershipServicesMaito));
		try{
			Intent emailIntent = readerLibApplication.createEmailIntent();
			emailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { mt.getTo()});
			startActivity(readerLibApplication.createEmailChooserIntent(emailIntent));
		}
		catch(android.content.ActivityNotFoundException ex){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setMessage("Please configure your email.")
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									return;
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		}
    }
    

    protected void loginPressed(){
		// Both fields must be non-empty. Otherwise a centred toast is built from the two field
		// hints joined by " and " and followed by " required!".
		if (login.getText().length()==0 || password.getText().length()==0) {
			Toast toast = Toast.makeText(getApplicationContext(), login.getHint()+" and "+password.getHint()+ " required!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			AuthenticateAsyncTask authenticate = new AuthenticateAsyncTask();					
			authenticate.execute(login.getText().toString(),password.getText().toString());					
      	} 
	}
    
    /**
     * Takes the username and password as params and produces the HTTP status code returned by
     * HttpConnection.authenticate.
     */
    public class AuthenticateAsyncTask extends AsyncTask<String, Void, Integer> //<Params, Progress, Result>
    {                
        @Override
        protected void onPreExecute(){
            Util.getProgressDialog(UserAccountBase.this);
            // The dialog is indeterminate and cancelable. It is kept in progressDialog so
            // onPostExecute can dismiss it.
            progressDialog = ProgressDialog.show(UserAccountBase.this, "", "Authenticating...", true, true);
        }
        
        @Override
        protected Integer doInBackground(String... params){
            hideKeyboard();
            // This blocking network call runs on the background thread. _username is stored after
            // the call, whatever the result.
            int response = HttpConnection.authenticate(params[0], params[1]);           
            _username = params[0];              
            return response;
        }
        
        @Override  
        protected void onPostExecute(Integer result){
           // The dialog is dismissed first. Any exception raised while handling the response is
           // logged and not rethrown.
           try {
              if (progressDialog!=null) progressDialog.dismiss();
        	  didReceiveResponse(result);
           }catch(Exception e){
        	  Log.d(TAG, "Error: " + e.getMessage());  
           } 
         }    
     }
     
    protected void init() {
        // Views are looked up by id, and most handlers are attached only when the view exists in
        // the current layout.
        login = (EditText) findViewById(R.string.loginId);        
        password = (EditText) findViewById(R.string.passwordId);
        if (password!=null)
	        password.setOnEditorActionListener(new TextView.OnEditorActionListener(){
	        	@Override
	        	public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
	        		// The Done key on the password field triggers the same login as the OK button.
	        		// Returning false leaves the default editor handling in place.
	        		if (actionId == EditorInfo.IME_ACTION_DONE) { 
	      	        	loginPressed();
	      	        }
	        		return false;
	        	}
	        });
               
        okBtn = (Button) findViewById(R.string.userAccountOkId);        
        if (okBtn!=null)
	        okBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					loginPressed();
				}
			});
        
        cancelBtn = (Button) findViewById(R.string.userAccountCancelId);
        if (cancelBtn != null) {
        	// The button is collapsed with GONE when requested, but its listener is still
        	// attached.
        	if (hideCancelButton) {
    			cancelBtn.setVisibility(View.GONE);
    		}
	        cancelBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					hideKeyboard();
					finish();
				}		
	        });
        }

        btnGoToWebsite = (Button) findViewById(R.string.userAccount_btnIOPWebsiteID);
        if (btnGoToWebsite!=null)
	        btnGoToWebsite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
	                            Uri.parse(VarsBase.subscriptionServiceSignupUrl));
	                    startActivity(Intent.createChooser(browserIntent, "Select browser"));
	            }
	        });
        
        btnMembershipServices = (Button) findViewById(R.string.userAccount_btnMembershipServicesID);
        if (btnMembershipServices!=null)
	        btnMembershipServices.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					contactMembershipServices();
				}
			});
        
        btnForgotID = (Button) findViewById(R.string.userAccount_btnForgotID);
        if(btnForgotID!=null)
	        btnForgotID.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(VarsBase.subscriptionServicePasswordUrl));
                    startActivity(Intent.createChooser(browserIntent, "Select browser"));
	            }
	        });  
        
        // When the layout has an info web view, it loads a bundled HTML asset.
        WebView infoWebViewId = (WebView) findViewById(R.string.userAccount_InfoWebViewId);
        if (infoWebViewId != null){
        	infoWebViewId.loadUrl("file:///android_asset/userAccountInfo.html"); 
        }
    }
    
        
    @Override
    protected void onPause() {        
        super.onPause();
        // Removes any authentication progress dialog when the screen pauses.
        dismissProgressDialog();
    }
    
    @Override
    public void onBackPressed() {
    	// Back simply finishes this screen.
    	finish();
    }
    
    private void hideKeyboard(){
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);    
        if (login!=null) imm.hideSoftInputFromWindow(login.getWindowToken(),0);
        if (password!=null) imm.hideSoftInputFromWindow(password.getWindowToken(),0);
    }
        
    
    /**
     * Maps the status code. 200 sets shouldStartCachingIssue and calls finishWithSuccess. 401
     * shows the invalid-credentials alert. Any other code, such as 500, shows the generic
     * authentication error toast. Exceptions are logged, not rethrown.
     */
    private void didReceiveResponse(Integer responsecode)throws IOException{        
    	try
         {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Authentication Error");

            switch(responsecode.intValue()){
                case HttpURLConnection.HTTP_OK: {
                	readerLibApplication.shouldStartCachingIssue = true;

                	finishWithSuccess();           
                    break;
                }
                case HttpURLConnection.HTTP_UNAUTHORIZED: invalidUserNameOrPass(); break;
                default:
                     Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.authentication_error), Toast.LENGTH_SHORT);
                     toast.setGravity(Gravity.CENTER, 0, 0);
                     toast.show();
                     break;
            }            
        }
         catch(IllegalStateException e)
         {
            Log.d(TAG, "Error: " + e.getMessage());
            e.printStackTrace();
         }catch (Exception e) {
            Log.d(TAG, "Error: " + e.getMessage());
            e.printStackTrace();
         }
    }  
            

    protected void finishWithSuccess() {
    	// The cache is cleared by invoking ClearCache's click handler directly, with a null view.
    	new ClearCache(this, true).onClick(null);
    	
		String authenticationSuccessParam = "Authentication_Success_Param";
		{						
			// The success intent carries a marker extra whose key and value are the same string.
			// It is set as the RESULT_OK result for a caller and also started, and then this
			// screen finishes.
			Intent i = new Intent(getApplicationContext(), activityToCreateOnSuccess != null ? activityToCreateOnSuccess : readerLibApplication.getIssueListClass());
			i.putExtra(authenticationSuccessParam, authenticationSuccessParam);					
			setResult(RESULT_OK,i);
			startActivity(i);	
			
		}
		finish();
    }
    
    protected void invalidUserNameOrPass(){
        // Invalid username or password
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String message = getInvalidUsernameOrPassMessage();
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {                            
            public void onClick(DialogInterface dialog,int which) {                                
                return;
            }
        });            
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }
    

    /**
     * The resource message is passed through placeholder replacement before it is shown.
     */
    protected String getInvalidUsernameOrPassMessage(){
        String message = getResources().getString(R.string.userAccount_invalidUsernameOrPasswordMessage);
        return replaceInvalidUsernameAndPasswordMessagePlaceholders(message);
    }

    /**
     * Replaces {login_hint} and {password_hint} with the hints of the two fields. For example,
     * "Check your {login_hint}" with the hint "Email" becomes "Check your Email". A null or empty
     * message is returned unchanged.
     */
    protected String replaceInvalidUsernameAndPasswordMessagePlaceholders(String message){

		if ((message==null) || (message.isEmpty())){
			return message;
		}

		String key = "{login_hint}";
		CharSequence value = login.getHint();
		message = replacePlaceholderWithValueInMessage(key, value, message);

		key = "{password_hint}";
		value = password.getHint();
		message = replacePlaceholderWithValueInMessage(key, value, message);

		return message;
    }

	/**
	 * A null placeholder or message returns the message unchanged. A null value becomes "", so the
	 * placeholder is removed. String.replace substitutes every literal occurrence, not a regex
	 * match.
	 */
	protected String replacePlaceholderWithValueInMessage(String placeholder, CharSequence value, String message) {
		if ((placeholder == null) || (message == null))
			return message;

		if (value == null) {
			value = "";
		}

		return message.replace(placeholder, value);
	}

    @Override
	public int getLayoutResId() {
		return R.layout.useraccount;
	}
}
