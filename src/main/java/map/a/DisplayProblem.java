/*
 * Shows one reported problem and lets the user vote for it or mark it fixed, using a Facebook
 * login and plain-text HTTP replies. onCreate starts Facebook authorization, then loads the
 * problem's text fields and picture through downloadInfo; if that fails the screen closes. When
 * authorization completes, uploadUserFtk posts the access token and reads back the user id and
 * whether this user already voted or marked the problem fixed, then updates both buttons. onClick
 * sends the chosen action with that user id. A vote also updates the on-screen count
 * optimistically and opens a Facebook share dialog.
 */
package map.a;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DisplayProblem extends Activity implements View.OnClickListener{
	/**
	 * Filled by downloadInfo from the reply lines, in that order. nrOfVotes keeps the server's
	 * count so that a failed vote can restore the display.
	 */
	String title, description, type, nrOfVotes, reportDate, fixedDate;
	/**
	 * Used only when the launching intent has no "id" string extra. Otherwise it is replaced by
	 * Long.parseLong, which throws on a non-numeric extra.
	 */
	long id = 17002;
	ImageView iv;
	
	/**
	 * Stays null until authorization completes. uid, voted and fixed keep their defaults until
	 * uploadUserFtk overwrites them.
	 */
	String access_token = null;
	String uid = "";
	String imgKey = "";
	boolean voted = false, fixed = false;
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	String FILENAME = "AndroidSSO_data";
	

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if(getIntent().getStringExtra("id") != null)
    		id = Long.parseLong(getIntent().getStringExtra("id"));
    	// The completion callback can run after onCreate has finished. For the single sign-on
    	// path, the result reaches this listener only through authorizeCallback in
    	// onActivityResult.
    	facebook.authorize(this, new String[] {"email", "offline_access", "publish_stream"}, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                access_token = facebook.getAccessToken();
                uploadUserFtk();
            }

            @Override
            public void onFacebookError(FacebookError error) {}
    
            @Override
            public void onError(DialogError e) {}

            @Override
            public void onCancel() {}
        });
    	Toast.makeText(this, "send for " + this.id, Toast.LENGTH_SHORT).show();
        setContentView(R.layout.display_problem);
        //donwloadInfo
        if(! downloadInfo(id)) {
        	finish();
        	return;
        }
        
        TextView tv = (TextView) findViewById(R.id.titleDisplay);
        tv.setText(title);
        tv = (TextView) findViewById(R.id.fixedDisplay);
        // The server sends the literal text "null" for a problem that is not fixed, so it is shown
        // as blank.
        tv.setText(fixedDate.equals("null") ? "" : fixedDate);
        tv = (TextView) findViewById(R.id.reportDateDisplay);
        tv.setText(reportDate);
        tv = (TextView) findViewById(R.id.typeDisplay);
        tv.setText(type);
        tv = (TextView) findViewById(R.id.votesDisplay);
        tv.setText(nrOfVotes);
        tv = (TextView) findViewById(R.id.descriptionDisplay);
        tv.setText(description);
        
        Button button = (Button) findViewById(R.id.importantButton);
        Button button2 = (Button) findViewById(R.id.fixedButton);
        button.setOnClickListener(this);
        // At this point voted and fixed usually still hold false, so both buttons start enabled
        // until uploadUserFtk reports otherwise.
        button.setEnabled(! voted);
        button2.setOnClickListener(this);
        button2.setEnabled(! fixed);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Without this forwarding, the single sign-on reply never reaches the authorize listener
	    // and uploadUserFtk is never called.
	    facebook.authorizeCallback(requestCode, resultCode, data);
	}
    
    /**
     * Posts the token as the form field "ftk" and expects exactly three reply lines: user id,
     * voted flag, fixed flag. It returns false on any exception, including a reply shorter than
     * three lines, where readLine returns null and contains throws.
     */
    private boolean uploadUserFtk() {
    	DefaultHttpClient httpClient = new DefaultHttpClient();
		
         try {
            HttpPost httpPost = new HttpPost("http://reports.example/upu?pid=" + id);
            httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("ftk", access_token))));
    		HttpResponse response = httpClient.execute(httpPost);
            HttpEntity r_entity = response.getEntity();
            if (r_entity != null) {
            	InputStream is = r_entity.getContent();
            	    
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                this.uid = br.readLine();
                // Any line containing "true" counts as set, so "true" and "voted=true" give the
                // same result.
                this.voted = br.readLine().contains("true");
                this.fixed = br.readLine().contains("true");
                Log.i("down", uid);
                br.close();
                is.close();
                // The button states are reapplied here because onCreate set them earlier from the
                // default flags.
                Button button = (Button) findViewById(R.id.importantButton);
                button.setEnabled(! this.voted);
                button.setOnClickListener(this);
                button = (Button) findViewById(R.id.fixedButton);
                button.setEnabled(! this.fixed);
                button.setOnClickListener(this);
            }
         } catch (Exception e) {
        	 Log.i("downlaod", "" + e.toString());
        	 return false;
         } finally {
            httpClient.getConnectionManager().shutdown();
         }
         return true;
    }
    
    /**
     * Runs on the calling thread. It needs eight reply lines: title, description, type, votes,
     * report date, an integer line, fixed date and image key. It then downloads the image named by
     * that key and shows it.
     */
    private boolean downloadInfo(long id) {
    	 DefaultHttpClient httpclient = new DefaultHttpClient();
    	 try {
        	
             HttpGet httpget = new HttpGet("http://reports.example/getProblem?id=" + id);
             // execute HTTP get request
             HttpResponse response = httpclient.execute(httpget);
             
             StatusLine status = response.getStatusLine();
             // The check matches text, not the status code: "HTTP/1.1 200 OK" passes, while
             // "HTTP/1.1 404 Not Found" shows the toast and returns false.
             if(status != null && ! status.toString().contains("OK"))
             {
				Toast.makeText(getBaseContext(), "Server not found!\nPlease check Internet connection.", Toast.LENGTH_SHORT).show();
				Log.i("status",status.toString() );
				return false;
             }
             
             HttpEntity r_entity = response.getEntity();
             InputStream is = r_entity.getContent();
             InputStreamReader r = new InputStreamReader(is);
             BufferedReader br = new BufferedReader(r);
             
             
             title = br.readLine();
             description = br.readLine();
             type = br.readLine();
             nrOfVotes = br.readLine();
             reportDate = br.readLine();
             // The value is discarded, but a non-integer line throws NumberFormatException, which
             // makes the whole load return false.
             Integer.parseInt(br.readLine());
             fixedDate = br.readLine();
             imgKey = br.readLine();
             
             br.close();
             
             //Downlod picture
             
             HttpGet httpget2 = new HttpGet("http://reports.example/getImage?imageKey=" + imgKey);
             // Reuses the same client, so the image is fetched before finally shuts its connection
             // manager down.
             InputStream in = httpclient.execute(httpget2).getEntity().getContent();
             Bitmap bitmap = BitmapFactory.decodeStream(in);
             ImageView iv = (ImageView) findViewById(R.id.imageDisplay);
             iv.setImageBitmap(bitmap);
             in.close();
             
             return true;
           } catch (Exception e) {
           	Log.i("downlaod", "" + e.toString());
           } finally {
           	httpclient.getConnectionManager().shutdown();
           }
    	 
    	 // Reached only after an exception was caught and logged.
    	 return false;
    }

	@Override
	public void onClick(View v) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
        	// For example, uid "u7" and id 12 give "?uid=u7&pid=12", then "&vote=true" for the
        	// vote button.
        	String params = "?uid=" + uid + "&pid=" + id;
        
        	if(v.getId() == R.id.importantButton) 
        	{
        		params += "&vote=true";
        		
        		TextView tv = (TextView) findViewById(R.id.votesDisplay);
        		// Optimistic update: a shown count of "4" becomes "5" before the server answers. A
        		// non-numeric text throws and lands in the outer catch.
        		tv.setText("" + (Integer.parseInt(tv.getText().toString()) + 1));
        		 
        		try
    			{
        			Bundle parameters = new Bundle();
        			parameters.putString("message", "Thank you for getting involved.");
        			parameters.putString("picture", "http://reports.example/getImage?imageKey=" + imgKey);
        			parameters.putString("link", "http://reports.example/problem.jsp?id=" + id);
        			parameters.putString("name", title);
        			parameters.putString("description", "As this eyesore gets backed up by community, we increase the chance of having it fixed.");

        			// The share dialog's outcome does not affect the vote request below, since its
        			// failures are caught and printed separately.
        			facebook.dialog(this, "stream.publish", parameters, new Facebook.DialogListener() {
        				boolean askedAgain = false;

        				@Override
        				public void onComplete(Bundle values) {
        				      // A reply without "post_id" reopens the dialog once. askedAgain
        				      // stops any further re-prompt, so the user is asked at most twice.
        				      if (values.containsKey("post_id") || askedAgain) return;
        				      askedAgain = true;
        	
        				      Bundle parameters = new Bundle();
        					  parameters.putString("message", "Thank you for getting involved.");
        					  parameters.putString("picture", "http://reports.example/getImage?imageKey=" + imgKey);
        					  parameters.putString("link", "http://reports.example/problem.jsp?id=" + id);
        					  parameters.putString("name", title);
        					  parameters.putString("description", "As your eyesore gets backed up by community, we increase the chance of having it fixed.");

        					  facebook.dialog(DisplayProblem.this, "stream.publish", parameters, this);
        				}
        	
        				@Override
        				public void onFacebookError(FacebookError e) {}
        	
        				@Override
        				public void onError(DialogError e) {}
        	
        				@Override
        				public void onCancel() {}
        			});
        	
    			} 
    		    catch(Exception e){
    			   System.out.println(e.getMessage());
    			}
        	}
        	else if(v.getId() == R.id.fixedButton) {
        		params += "&fixed=true";
        	}
        	
        	
            HttpPost httpPost = new HttpPost("http://reports.example/action" + params);
    		HttpResponse response = httpClient.execute(httpPost);
            HttpEntity r_entity = response.getEntity();
            if (r_entity != null) {
            	// Consuming the body releases the connection before the status is checked.
            	r_entity.consumeContent();
            }
            // A status line without "OK" is turned into an exception, so it takes the same error
            // path as a network failure.
            if(! response.getStatusLine().toString().contains("OK"))
            	throw new Exception(response.getStatusLine().toString());
         } catch (Exception e) {
        	 Log.i("downlaod", "" + e.toString());
        	 Toast.makeText(getBaseContext(), "Server not found!\nPlease check Internet connection.", Toast.LENGTH_SHORT).show();
        	 // Restores the server count, undoing the optimistic increment.
        	 if(v.getId() == R.id.importantButton)
        		 ((TextView) findViewById(R.id.votesDisplay)).setText(nrOfVotes);
        	 return;
         }
		
		// Reached only on success, so a failed action leaves its button usable for a retry.
		v.setEnabled(false);	
	}
}
