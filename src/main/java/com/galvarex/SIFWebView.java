/*
 * Wraps one MabWebView for native code. LoadPage creates the view or reloads it, ShowPage and
 * ClosePage show or hide it, and the view's listener events go to native methods on the render
 * thread along with the thiz handle. Apart from Destroy, every access to page runs in a runnable
 * on the UI thread, so calls from other threads only queue work. Destroy hides the page, drops it
 * and sets thiz to 0, and after that the creation runnable makes no page.
 */
package com.galvarex;

public class SIFWebView implements MabWebView.MabWebViewListener
{
    private MabActivity activity = null;
    private long thiz = 0;
    /**
     * Set only on the UI thread inside LoadPage's runnable, and cleared by Destroy.
     */
    private MabWebView page = null;
    
    public SIFWebView(long aThis)
    {
    	thiz = aThis;
    	activity = MabActivity.getInstance();
    	page = null;
    }	    	
        	
    public void Destroy() 
    {
    	// Hiding before the reference is dropped keeps a visible view from being left on screen
    	// with nothing pointing to it.
    	if (page != null)
    		page.hide();
    	page = null;
    	thiz = 0;
    }

    public void LoadPage(final String online_url, final String offline_url, final boolean load_cache) 
    {
    	MabLog.msg("SIFWebView.LoadPage(" + online_url + ")");

    	if (page != null) {
	        activity.runOnUiThread(new Runnable() {
			        @Override
	                public void run() {
			        	// Destroy may have dropped the page before this runs.
			        	if (page == null)
			        		return;
			        	// When a page already exists, load_cache true calls load and false calls
			        	// reload.
			        	if (load_cache)
			        		page.load();
			        	else
		            		page.reload();
			        }
    		});
    		return;
    	}
    	
    	// page is assigned later, on the UI thread, so it may still be null immediately after this
    	// returns. A page made by an earlier call, or a Destroy in between, makes this one none.
    	activity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			if (page == null && thiz != 0)
    				page = new MabWebView(online_url, offline_url, SIFWebView.this);
    		}
		});
    }
    
    /**
     * thiz is read when the runnable runs, so an event that arrives after Destroy reaches native
     * code with 0.
     */
    public void OnLoaded() {
    	activity.runOnRenderThread(new Runnable() {
    		@Override
            public void run() {
    			nativeWebViewOnLoaded(thiz);
    			}
        });    		
    }
    
    public void OnError() {
    	activity.runOnRenderThread(new Runnable() {
    		@Override
            public void run() {
    			nativeWebViewOnError(thiz);
            }
    	});    		
    }
    
    public void OnClicked() {
    	activity.runOnRenderThread(new Runnable() {
    		@Override
            public void run() {
    			nativeWebViewOnClicked(thiz);
            }
    	});    		
    }
    
    public void OnClosed() {
    	activity.runOnRenderThread(new Runnable() {
    		@Override
            public void run() {
    			nativeWebViewOnClosed(thiz);
            }
    	});    		
    }
            
    public void ShowPage()
    {
    	MabLog.msg("SIFWebView.ShowPage");

        activity.runOnUiThread(new Runnable() {
		        @Override
                public void run() {
		        	// runOnUiThread runs the runnable at once on the UI thread and otherwise posts
		        	// it in order. So a ShowPage issued after LoadPage from the same thread finds
		        	// the page, while one issued without any LoadPage logs an error and shows
		        	// nothing.
		        	if (page == null) {
		            	MabLog.err("Page doesn't exist!");
		            	return;
		        	}
		        	page.show();
		        }
        });
    }
    
    public void ClosePage()
    {
    	MabLog.msg("SIFWebView.ClosePage");
   
        MabActivity.getInstance().runOnUiThread(new Runnable() {
		        @Override
                public void run() {
		        	if (page == null) {
		            	MabLog.err("Page doesn't exist!");
		            	return;
		        	}
		        	page.hide();
		        }
        });
    }
    
    /**
     * Native receivers for the listener events above, always called on the render thread.
     */
    private native void nativeWebViewOnLoaded(long aThis);
    private native void nativeWebViewOnError(long aThis);
    private native void nativeWebViewOnClicked(long aThis);
    private native void nativeWebViewOnClosed(long aThis);
}
