/*
 * Shows one template full-screen inside a retained fragment. onCreateView inflates the layout and
 * walks the template's actions to place a coupon text view or build a scrolling HTML list with a
 * tall empty header, then starts a background image load. The bitmap comes back through
 * zennenixBitmapWorkerTaskResult, which stores it and calls updateView; that shows the image,
 * hides the progress bar and, when a description action turned blur on, starts a blur thread.
 * setBlurredImageView is the entry that stores and shows a blurred bitmap. The options menu either
 * toggles the template's visibility flag, which is posted to the server as JSON, or saves a
 * screenshot of the window as a JPEG.
 */
package com.zennenix.sdk.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import brarerex.FragmentClickListener;
import brarerex.ScrollBlurListener;
import brarerex.TemplateTouchListener;
import brarerex.BlurImageTask;

import com.zennenix.sdk.R;
import com.zennenix.sdk.classes.ZennenixInstance;
import com.zennenix.sdk.models.ZennenixAction;
import com.zennenix.sdk.models.ZennenixRect;
import com.zennenix.sdk.models.ZennenixTemplateModel;
import com.zennenix.sdk.ui.ZennenixBitmapWorkerTask;
import com.zennenix.sdk.ui.ZennenixHtmlAdapter;
import com.zennenix.sdk.util.ZennenixConnection;
import com.zennenix.sdk.util.ImageUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * The bitmap task reports back through the two interface methods: zennenixBitmapWorkerTaskResult
 * delivers the image and cancelCurrentWork closes the host.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DummySectionFragment extends Fragment implements ZennenixBitmapWorkerTask.ZennenixBitmapWorkerTaskResult {
    public static final String ARG_SECTION_NUMBER = "section_number";
    private final String TAG="DummySectionFragment";
    public static final String JSON="json";
    public View listContainer;
    /**
     * Public so outside listeners holding this fragment can read and write it; the shown code
     * never uses it.
     */
    public float alpha;
    private int mScreenWidth;
    public Bitmap mImageNormal;
    private Bitmap mImageBlurred;
    private ImageView mZennenixFragmentNormalImageView;
    public ImageView mZennenixFragmentBlurredImageView;
    private ListView mZennenixHoveringListView;
    private TextView mZennenixTemplateCouponView;
    /**
     * Set only while scanning actions in onCreateView; updateView reads it to decide whether a
     * blurred copy is generated.
     */
    private boolean willUseBlur=false;
    /**
     * Height of the empty list header, 80% of the screen height, so the HTML row starts below most
     * of the image; e.g. a 1920 px tall screen gives 1536.
     */
    public int mTextViewTargetHeight;
    public ZennenixMainActivity mainActivity;
    private View rootView;
    private ProgressBar mZennenixProgressBar;
    private String templateGuid;
    private String accessToken;
    /**
     * Starts from the template's visibility flag, flips on each tap of the visibility menu item,
     * and is what updateVisibilityFlag sends.
     */
    private boolean templateDontShowAgain;
    
    public ZennenixTemplateModel template;

	public ZennenixTemplateModel getTemplate() {
		return template;
	}

	public void setTemplate(ZennenixTemplateModel template) {
		this.template = template;
	}

    
    @Override
	public void onAttach(Activity activity) {
	  super.onAttach(activity);
	  // The cast throws ClassCastException if the host is any other activity, so this fragment
	  // works only inside ZennenixMainActivity.
	  mainActivity=(ZennenixMainActivity) activity;
	}
    
    /**
     * The template is kept in a field rather than in fragment arguments; setRetainInstance below
     * is what keeps it across configuration changes.
     */
    public static DummySectionFragment newInstance(ZennenixTemplateModel template){
    	DummySectionFragment mFragment = new DummySectionFragment();
         mFragment.setTemplate(template);
         return mFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps template, accessToken and the cached bitmaps when the activity
        // is recreated, so onCreateView can rebuild the view without fetching them again.
        setRetainInstance(true);
        
        accessToken=null;
        // Any failure while looking up the token is printed and leaves accessToken null, and
        // updateVisibilityFlag later sends whatever value is here.
        try{
			accessToken=ZennenixInstance.sharedInstance().getInitParams().getAccessToken();
		}catch (Exception e){
			e.printStackTrace();
		}
        
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	mScreenWidth = ImageUtils.getScreenWidth(getActivity());
    	
    	rootView=inflater.inflate(R.layout.zennenix_main_fragment, container, false);
    	
    	rootView.setBackgroundColor(Color.BLACK);
        mZennenixFragmentNormalImageView = (ImageView) rootView.findViewById(R.id.zennenix_fragment_imageview_normal);
        mZennenixFragmentBlurredImageView = (ImageView) rootView.findViewById(R.id.zennenix_fragment_imageview_blurred);

        mZennenixProgressBar= (ProgressBar)rootView.findViewById(R.id.zennenixFragmentProgressBar1);
        // Stays visible until updateView runs, which happens only after a non-null bitmap arrives.
        mZennenixProgressBar.setVisibility(View.VISIBLE);
        
        Button moreInfo=(Button)rootView.findViewById(R.id.zennenixInfoMenuButton);
        if(template!= null){
        	
        	// Only a template with at least one action marks itself visible and gets its actions
        	// scanned; otherwise the layout keeps its defaults.
        	if(template.getActions()!=null && template.getActions().size() > 0){
        		 ZennenixInstance.sharedInstance().setDidTemplateVisible(true);
        		 try {
					// The flag is compared as the string "true". If reading it throws (for example
					// a null flag), the exception is printed, templateDontShowAgain stays false
					// and the options menu is never enabled.
					if(template.getVisibilityFlag().equals("true")){
						 templateDontShowAgain=true;
						 moreInfo.setVisibility(View.VISIBLE);
						 moreInfo.setOnClickListener(new FragmentClickListener(this) );
					 }else{
						 templateDontShowAgain=false;
						 moreInfo.setVisibility(View.GONE);
						 moreInfo.setEnabled(false);
					 }
					 setHasOptionsMenu(templateDontShowAgain);
				} catch (Exception e) {
					e.printStackTrace();
				}
                
             
        		 templateGuid=template.getImageGuid();
                 // Coupon actions are all applied and the scan goes on; the first description
                 // action ends the scan with blur on. Any other type turns blur off, so blur
                 // survives only if a description action comes after it.
                 for(ZennenixAction action:template.getActions()){
                	 if(action.getType().equals("couponCodeAction") && !(action.getValue().equals(""))){
                		 
                		
                		 String couponCode=action.getValue();
                		 // valueType holds a hex color without the leading '#', e.g. "FF0000"
                		 // becomes "#FF0000", which is red.
                		 int couponCodeTextColor=Color.parseColor("#"+action.getValueType());  
                		 ZennenixRect frame= action.getFrame();
                		 mZennenixTemplateCouponView=(TextView)rootView.findViewById(R.id.zennenix_couponview);
                		 
                		 if(frame !=null  && mZennenixTemplateCouponView != null){
                			 // Frame values are applied as raw view coordinates and sizes, with
                			 // width and height truncated to int.
                			 mZennenixTemplateCouponView.setX(frame.getX());
                			 mZennenixTemplateCouponView.setY(frame.getY());
                			 mZennenixTemplateCouponView.setWidth((int)frame.getW());
                			 mZennenixTemplateCouponView.setHeight((int)frame.getH());
                         	 if(!couponCode.isEmpty()){
                     			mZennenixTemplateCouponView.setText(couponCode);
                     			mZennenixTemplateCouponView.setTextColor(couponCodeTextColor);
                     		 }
                		 }else if(mZennenixTemplateCouponView == null){
                			 
                		 }
                		 
                	 }else if(action.getType().equals("description")){
                		 
                		 String htmlString=action.getValue();
               		 	mTextViewTargetHeight =(int) (0.80f* ImageUtils.getScreenHeight(getActivity()));
                         this.listContainer = new View(getActivity());
                         LayoutParams params = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, mTextViewTargetHeight);
                         listContainer.setLayoutParams(params);
                         
                         mZennenixHoveringListView = (ListView) rootView.findViewById(R.id.zennenix_fragment_listview);
                         
                         // Added as a non-selectable header so the first thing under the image is
                         // empty space of mTextViewTargetHeight, and scrolling lifts the HTML over
                         // the picture.
                         mZennenixHoveringListView.addHeaderView(this.listContainer, null, false);

           		         String str[]=new String[1];
           		         if(!htmlString.isEmpty()){
            		       str[0]=htmlString;
        		         }else{
        		        	 str[0]="";
        		         }
            		         
           		      // The adapter holds a single row, the description HTML, and also gets the
           		      // template's image GUID.
           		      ZennenixHtmlAdapter adapter=new ZennenixHtmlAdapter(getActivity(), R.id.zennenix_fragment_listview, str);
           		      adapter.setGuidParameter(template.getImageGuid());
           		      mZennenixHoveringListView.setAdapter(adapter);
           		      mZennenixHoveringListView.setItemsCanFocus(true);
		              mZennenixHoveringListView.setOnScrollListener(new ScrollBlurListener(this));
		              
		              willUseBlur=true;
		              // Clearing the cached blur makes updateView build a new blurred copy once
		              // the normal image arrives.
		              mImageBlurred=null;
		              
		              break;
                	 }else{
                		 willUseBlur=false;
                	 }
                	 
                 }
            }
        }
        
        // The touch listener is attached whether or not a template is set.
        rootView.setOnTouchListener(new TemplateTouchListener(this));
       
        if (template != null) {
            mImageNormal = null;
            // The image is loaded even when the template has no actions; the result arrives in
            // zennenixBitmapWorkerTaskResult.
            loadBitmap(template.getTemplateImage(), mZennenixFragmentNormalImageView);
        }
        
        return rootView;
    }

    public final void removeSelf() {
		// Finishes the host activity unless it was never attached or is already destroyed.
		if (mainActivity != null && !mainActivity.isDestroyed())
			mainActivity.finish();
	}
        
	private void createSetBlurredImage() {
		if (mImageNormal != null) {
			// Runs on a plain thread with a reference to this fragment; nothing happens when no
			// normal image is loaded yet.
			Thread t=new Thread(new BlurImageTask(this));
			t.start();
		}
	}
	public final void  setBlurredImageView(Bitmap result){
		// A null result leaves any earlier blurred image and the view unchanged.
		if (result != null) {
			mImageBlurred = result;
			
			if (mZennenixFragmentBlurredImageView != null) {
				mZennenixFragmentBlurredImageView.setImageBitmap(mImageBlurred);
				mZennenixFragmentBlurredImageView.setVisibility(View.VISIBLE);
			}
		}
	}
		 /**
		  * The screenWidth argument is not read. A cached blurred image is reapplied instead of
		  * being computed again, and a new one is generated only when blur is on and none is
		  * cached.
		  */
		 private void updateView(int screenWidth) {

		        if (mImageNormal != null) {
		           
		            if (mZennenixFragmentNormalImageView != null) {
		            	
		            	mZennenixFragmentNormalImageView.setImageBitmap(mImageNormal);
		            }
		            if (mImageBlurred == null && this.willUseBlur) {
			            createSetBlurredImage();
			        } else if (mImageBlurred != null) {
			        	setBlurredImageView(mImageBlurred);
			        }
		        }
		        // Hidden even if mImageNormal is null, although the only shown caller passes a
		        // non-null image first.
		        mZennenixProgressBar.setVisibility(View.INVISIBLE);
		    }

	    
		 
	    @Override
	    public void onDestroyView() {
	    	super.onDestroyView();
	    	// Because the fragment instance is retained, bitmap and view references are dropped
	    	// here so they are not held past the view's lifetime.
	    	ZennenixInstance.sharedInstance().setDidTemplateVisible(false);
	    	mImageNormal = null;
		    mImageBlurred = null;
		    rootView=null;
	    }
	    
	    @Override
	    public void onDestroy(){
	    	super.onDestroy();
	    	
	    }

	    
		
		public ZennenixMainActivity getMainActivity() {
			return mainActivity;
		}


		public void setMainActivity(ZennenixMainActivity mainActivity) {
			this.mainActivity = mainActivity;
		}


		@Override
	    public void onConfigurationChanged(Configuration newConfig) {
	    	super.onConfigurationChanged(newConfig);
	    }
		@Override
	    public void onPause() {
	        super.onPause();
	    }
	    
	    @Override
		public void onResume() {
	    	super.onResume();
		}
		
		@Override
	    public void onViewCreated (View view, Bundle savedInstanceState) {
	    	super.onViewCreated(view, savedInstanceState);
	    }
	    @Override
	    public void onViewStateRestored (Bundle savedInstanceState){
	    	super.onViewStateRestored(savedInstanceState);
	    }

	    
 
	    @SuppressLint("NewApi")
		private void loadBitmap(String url, ImageView imageView) {
            // Skips the load when the host is already destroyed or the URL is empty, so the
            // progress bar keeps spinning in those cases.
            if (!mainActivity.isDestroyed() && !url.isEmpty()){
            	ZennenixBitmapWorkerTask task =new ZennenixBitmapWorkerTask(url,this);
                task.execute();
            }
	    }
	    @Override
		public void zennenixBitmapWorkerTaskResult(String url, Bitmap result) {
			// A null bitmap is ignored, which leaves the progress bar visible and no image shown.
			if (result != null) {
				mImageNormal=result;
				updateView(mScreenWidth);
			}
		}
       
	    
	    @Override
	   		public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
	    		inflater.inflate (R.menu.zennenix_menu, menu);
	    		super.onCreateOptionsMenu(menu, inflater);
	   		}
	   	  
	    @Override
	    public boolean onOptionsItemSelected (MenuItem menuItem) {
	    	// Each tap flips the flag, relabels the item to the opposite action and posts the new
	    	// state.
	    	if(menuItem.getItemId()== R.id.zennenix_menu_item_visibility){
	    		if(templateDontShowAgain){
	    			templateDontShowAgain=false;
	    			menuItem.setTitle(R.string.zennenix_menu_item_show);
	    		}else{
	    			templateDontShowAgain=true;
	    			menuItem.setTitle(R.string.zennenix_menu_item_hide);
	    		}
	    		updateVisibilityFlag(templateDontShowAgain);
	    	}
	    	else if(menuItem.getItemId()==R.id.zennenix_menu_item_save_to_gallery){

	    		
	    		// The file name is the current time in milliseconds, so each save makes a new file
	    		// in Pictures/Screenshots.
	    		String mPath = Environment.getExternalStorageDirectory().toString() + "/Pictures/Screenshots/" + System.currentTimeMillis() + ".jpg";
	    		View screenView=getActivity().getWindow().getDecorView().getRootView();
	    		screenView.setDrawingCacheEnabled(true);
	    	 	// The drawing cache is copied into a new bitmap before it is turned off, since
	    	 	// turning it off releases the cached bitmap.
	    	 	Bitmap bmpScreenshot=Bitmap.createBitmap(screenView.getDrawingCache());
	    	 	screenView.setDrawingCacheEnabled(false);	    	 
	    		
	    	 	File imageFile = new File(mPath);
 
	    	 	FileOutputStream outputStream = null;
	    	 	try {
	    	 		outputStream = new FileOutputStream(imageFile);
	    	 		int quality = 90;
	    	 		bmpScreenshot.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
	    	 		outputStream.flush();
	    	 		outputStream.close();
	    	 		
	    	 		// The success toast is shown only after the file is confirmed on disk; a
	    	 		// missing directory ends in FileNotFoundException and the failure toast.
	    	 		if(imageFile.exists()){
	    	 			Toast.makeText(getActivity(), "Ekran goruntusu kaydedildi!", Toast.LENGTH_SHORT).show();
	    	 		}
	    	 	} catch (FileNotFoundException e) {
	    	 		e.printStackTrace();
	    	 		Toast.makeText(getActivity(), "Ekran goruntusu kaydedilemedi!", Toast.LENGTH_SHORT).show();
	    	 	} catch (IOException e) {
	    	 		e.printStackTrace();
	    	 	}
	    		
	    		
	    	}
	    	// Every item, handled or not, is also passed to the superclass, and its result is
	    	// returned.
	    	return super.onOptionsItemSelected(menuItem);
	    }
	    
	    private void updateVisibilityFlag(boolean flag){
	    	// The JSON holds accessToken and guid, plus actionValue "show" only when the flag is
	    	// true; when it is false the key is left out.
	    	Map<String, String>params=new HashMap<String, String>();
	    	String jsonStr;
			try {
				params.put("accessToken", accessToken);
	    		params.put("guid", templateGuid);
	    		if(flag){
	    			params.put("actionValue", "show");
	    		}
	    		GsonBuilder builder=new GsonBuilder();
				Gson gson=builder.create();
				jsonStr=gson.toJson(params);
	    		ZennenixConnection conn=new ZennenixConnection("https://sdk.example:8080/web/hideTemplate.do",
					jsonStr, null);
				conn.execute(null, null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    }

		@Override
		public void cancelCurrentWork() {
			removeSelf();
		}
	   
	   
	
}
