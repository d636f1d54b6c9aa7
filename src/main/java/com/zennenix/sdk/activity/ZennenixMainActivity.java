/*
 * Hosts a pager of template fragments in a full-screen, portrait activity. onCreate reads the
 * intent action: a push intent reports its first action to the server, fires the app's result
 * callback and finishes, while a normal intent supplies a batch of templates that setTemplates
 * stores along with their GUIDs. onNewIntent handles the same two actions on a running instance
 * and appends only batch templates whose GUID is not yet recorded. A back press reports the
 * current page's close-button action before closing.
 */
package com.zennenix.sdk.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import brarerex.TemplatePagerAdapter;

import com.zennenix.sdk.R;
import com.zennenix.sdk.classes.ZennenixInstance;
import com.zennenix.sdk.models.ZennenixAction;
import com.zennenix.sdk.models.ZennenixTemplateModel;
import com.zennenix.sdk.util.ZennenixConnection;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@SuppressLint("Registered")
public class ZennenixMainActivity extends FragmentActivity {
	
	private final String TAG="ZennenixMainActivity";
    ViewPager mViewPager;
    public List<ZennenixTemplateModel> templates;
    private int selectedIndex = 0;
	private String accessToken=null;
	/**
	 * Image GUIDs of every template added so far, used by onNewIntent to skip templates already
	 * shown.
	 */
	private HashSet<String> guidList= new HashSet<String>();
	
    @Override
    public void onBackPressed(){
    	// Clears the visible flag that DummySectionFragment set when it showed a template with
    	// actions.
    	ZennenixInstance.sharedInstance().setDidTemplateVisible(false);
    	// The bounds check keeps get() from throwing when the pager position is past the end of
    	// the list.
    	if(mViewPager.getCurrentItem() < getTemplates().size()){
    		ZennenixTemplateModel  model = getTemplates().get(mViewPager.getCurrentItem());
    		if(model.getActions().size() > 0){
    			// Only the first closeButton action is reported and passed to the callback as its
    			// valueType and value; the loop stops there.
    			for(ZennenixAction action:model.getActions()){
    				if(action.getType().equals("closeButton")){
    					notifyServer(action, model.getImageGuid());
    					if(ZennenixInstance.sharedInstance().getTemplateResult()!=null){
    						ZennenixInstance.sharedInstance().getTemplateResult().zennenixTemplateResultCallback(action.getValueType(), action.getValue());
    					}
    					break;
    				}
    	    	}
    		}
    	}
		super.onBackPressed();
		// Called after super so this transition replaces the default close animation.
		setAnimation();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setAnimation();
     
        List<ZennenixTemplateModel> templateList=null;
		Intent intent = getIntent();
		if(intent != null){
			String act = intent.getAction();
			try{
				accessToken =ZennenixInstance.sharedInstance().getInitParams().getAccessToken();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// A push template must carry at least one action, because the first action is read
			// without a check.
			if(act.equals("com.zennenix.template.push")){
				ZennenixTemplateModel template=(ZennenixTemplateModel) intent.getSerializableExtra("com.zennenix.template.content.single");
				notifyServer(template.getActions().get(0), template.getImageGuid());
				if(ZennenixInstance.sharedInstance().getTemplateResult()!=null){
					ZennenixInstance.sharedInstance().getTemplateResult().zennenixTemplateResultCallback(template.getActions().get(0).getValueType(), template.getActions().get(0).getValue());
				}
				// finish() does not return, so the rest of onCreate still runs and builds the
				// pager before the activity closes.
				finish();
			}else if(act.equals("com.zennenix.template.normal")){

					templateList=(ArrayList<ZennenixTemplateModel>) intent.getSerializableExtra("com.zennenix.template.content.batch");
			}
			
			if(templateList != null){
				setTemplates(templateList);
			}
			
			
		}
		
        // Window features have to be requested before setContentView, so this order must stay.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
      
        setContentView (R.layout.zennenix_main_activity);

        mViewPager=(ViewPager)findViewById(R.id.zennenixPager);
           
       FragmentManager fragmentManager = getSupportFragmentManager();
       // The adapter receives this activity, so it can reach the template list set above.
       TemplatePagerAdapter adapter=new TemplatePagerAdapter(this, fragmentManager);
       mViewPager.setAdapter(adapter);
       
    }


    public void setAnimation(){
    	overridePendingTransition (R.anim.slide_in_up, R.anim.slide_out_up);
    }
    
  
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        return false;
    }
    
	public List<ZennenixTemplateModel> getTemplates() {
		return templates;
	}

	public void setTemplates(List<ZennenixTemplateModel> templates) {
		// Every GUID goes into the set before the list is stored, and duplicates within the batch
		// collapse to one entry.
		for(ZennenixTemplateModel model:templates){
			guidList.add(model.getImageGuid());
		}
		this.templates = templates;
	}


	public int getSelectedIndex() {
		return selectedIndex;
	}


	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	/**
	 * Sends the action's parameters, built from the template GUID and the stored access token; an
	 * UnsupportedEncodingException is only printed.
	 */
	public void notifyServer(ZennenixAction action,String guid){
    	try {
			ZennenixConnection conn=new ZennenixConnection("https://sdk.example:8080/web/notifyClient.do",
					action.getParams(guid,accessToken), null);
			conn.execute(null, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }

	
	

	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		
    }
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    }
	@Override
    protected void onDestroy() {
        super.onDestroy();

        
    }
    @Override
    protected void onPause() {
        super.onPause();
        
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		
	}
    
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG,"onNewIntent");
        if (intent != null) {
            String act = intent.getAction();
            ZennenixTemplateModel template=null;
            ArrayList<ZennenixTemplateModel> templateList;
            
            // Push intents are reported and passed to the callback as in onCreate, but the
            // activity stays open here.
            if (act.equals("com.zennenix.template.push")) {
                template=(ZennenixTemplateModel) intent.getSerializableExtra("com.zennenix.template.content.single");
                notifyServer(template.getActions().get(0), template.getImageGuid());
                if(ZennenixInstance.sharedInstance().getTemplateResult()!=null){
					ZennenixInstance.sharedInstance().getTemplateResult().zennenixTemplateResultCallback(template.getActions().get(0).getValueType(), template.getActions().get(0).getValue());
				}
            } else if(act.equals("com.zennenix.template.normal")){
                templateList=(ArrayList<ZennenixTemplateModel>) intent.getSerializableExtra("com.zennenix.template.content.batch");
                for(ZennenixTemplateModel tp:templateList){
                	// New templates are appended only when some GUIDs are already recorded. For
                	// example, with {a, b} recorded, an incoming [b, c] appends only c and shows
                	// one toast.
                	if(!guidList.isEmpty()){
                		if(!guidList.contains(tp.getImageGuid())){
                			templates.add(tp);
                			guidList.add(tp.getImageGuid());
                			Toast toast=Toast.makeText(getApplicationContext(), ">>>", Toast.LENGTH_SHORT); 
                			toast.setGravity(Gravity.END | Gravity.CENTER_VERTICAL,0,0);
                			toast.show();
                		}
                	}
                }
            }
            // The pager is refreshed after either action so it picks up any appended pages.
            mViewPager.getAdapter().notifyDataSetChanged();
        }
    }
   
}
