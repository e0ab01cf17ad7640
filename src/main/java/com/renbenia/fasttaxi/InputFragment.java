/*
 * Shows a list of orders fetched from a server, lets the driver claim an order from it, and
 * toggles and reports the driver's work state. Worker threads do every HTTP request, Jackson
 * parses the replies, and the results are posted back to the UI thread through Handler fields
 * before any view or dialog is touched. The order list is rebuilt by refresh(), which runs once
 * when the view is created, again from refreshRunnable every five seconds between onStart and
 * onStop, and whenever the refresh button is pressed. A successful claim stores the order id in
 * SharedPreferences and hands the order map to the hosting activity through OnOrderTakenListener.
 */
package com.renbenia.fasttaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.lib.AppCore;
import com.obdavio.lib.LocationListAdapter2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Must be hosted by an activity that implements OnOrderTakenListener; onAttach fails with
 * ClassCastException otherwise.
 */
public class InputFragment extends Fragment{
	
	/**
	 * Set in onAttach and used from posted runnables to pass a claimed order's map to the
	 * activity.
	 */
	OnOrderTakenListener mCallBack;
	
	boolean isLeftListEnabled = true;
	boolean isRightListEnabled = true;
	/**
	 * Adapter bound to the order ListView; refresh() swaps its backing list with setNewList rather
	 * than changing orderArr in place.
	 */
	LocationListAdapter2 adapter;
	/**
	 * Reference to this fragment, so code inside anonymous listeners can reach its
	 * FragmentManager.
	 */
	InputFragment frag = null;
	/**
	 * Inflated layout, kept so that later callbacks and setUserVisibleHint can find views; it
	 * stays null until onCreateView runs.
	 */
	View rootView;
	
	Handler mHandler;
	/**
	 * Shared between threads: workers read entries by list position, while refresh() replaces the
	 * whole list only on the UI thread.
	 */
	ArrayList<LinkedHashMap<String, Object>> orderArr;
	
	/**
	 * Each Handler() binds to the Looper of the thread that constructs the fragment, so runnables
	 * posted here from worker threads run on that thread and may touch views.
	 */
	private Handler refreshHandler = new Handler();
	private Handler takeOrderHandler = new Handler();
	private Handler mOrderHandler = new Handler();
	private Handler mButtonHandler = new Handler();
	private Handler mPromoteHandler =new Handler();
	
    // Container Activity must implement this interface
    public interface OnOrderTakenListener {
        /**
         * Receives the mapped order (keys such as orderId, from, to, state) that the user has just
         * claimed.
         */
        public void orderTaken(LinkedHashMap<String, Object> order);
    }
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
	    try {
	        // The cast throws at once if the host does not implement the interface; the catch
	        // rethrows with a message naming the activity.
	        mCallBack = (OnOrderTakenListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + "must implement OnOrderTakenListener");
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Inflated with attachToRoot false; the fragment manager adds the view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_input2, container, false);

        frag = this;
        
        // Starts empty, so the list shows nothing until the first refresh reply has been posted.
        orderArr = new ArrayList<LinkedHashMap<String,Object>>();
        
        ListView fromList = (ListView) rootView.findViewById(R.id.listViewFragmentInputFrom);
        adapter = new LocationListAdapter2(rootView.getContext(), orderArr);
        fromList.setAdapter(adapter);
        // First load happens here; the periodic reload is only scheduled later, by onStart.
        refresh();
        
        fromList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
                // Orders whose state is the string inactive only produce a toast and are never
                // sent to the server.
                if(orderArr.get(position).get("state").equals("inactive")) {
                    Toast.makeText(view.getContext(), R.string.outdated_order , Toast.LENGTH_SHORT).show();
                } else {
                	//start a progress dialog
    		        final ProgressDialog dialog = ProgressDialog.show(parent.getContext(), parent.getResources().getText(R.string.loading), 
    		        		parent.getResources().getText(R.string.loading_wait), true, true);
    				
    				try{
    		    		// With no network no request is sent, and the finally block below just
    		    		// closes the progress dialog.
    		    		if(AppCore.isNetworkAvailable(view.getContext())){
    		    			
	    					new Thread(new Runnable() {
	    					    public void run() {
	    							// The list may have been replaced by a refresh between the tap
	    							// and this line, so the position is checked against the
	    							// current size before the entry is read.
	    							if(position<orderArr.size()){
	    								final LinkedHashMap<String, Object> itemMap = orderArr.get(position);
	    								List<NameValuePair> parameterList = new ArrayList<NameValuePair>();	    									
	    								parameterList.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
	    								parameterList.add(new BasicNameValuePair("order_id", (String) itemMap.get("orderId")));
	    								// The reply is a plain string; the branches below compare
	    								// it with fixed status words, and anything that is none of
	    								// them and not fail is parsed as a JSON object.
	    								String result = AppCore.getHTTPPostContent("https://dispatch.example/app/in2.php", parameterList);
	    								if(result.equals("no_enough_coin")) {
	    									mOrderHandler.post(new Runnable(){
    											public void run(){
    												// Each posted runnable checks this first because
    												// building an AlertDialog needs the activity.
    												if(getActivity() == null) return; // the screen was left meanwhile
    												final AlertDialog.Builder noCoinAlertDialog = new AlertDialog.Builder(getActivity());
    												noCoinAlertDialog.setTitle(R.string.no_enough_coin_2);
    												noCoinAlertDialog.setNeutralButton(R.string.ok, null);
    												noCoinAlertDialog.setPositiveButton(R.string.buy_now, new AlertDialog.OnClickListener(){
    									                public void onClick(DialogInterface dialog, int which){
    									                	// The user id is appended as a query parameter, and
    									                	// the page is opened with an ACTION_VIEW intent so
    									                	// that another app shows it.
    									                	String url = "https://dispatch.example/app_purchase.php?user_id=" + AppCore.currentUser.userId;
    									                	Intent i = new Intent(Intent.ACTION_VIEW);
    									                	i.setData(Uri.parse(url));
    									                	startActivity(i);
    									                }
    									            });
    												noCoinAlertDialog.show();
    												try {
	    												dialog.dismiss();
	    											} catch(Exception e) {
		    			                				e.printStackTrace();
		    			                			}
    											}
    										});
	    								} else if(result.equals("have_current_order_not_on_board")){
    										// Reply meaning the user holds a current order; the
    										// confirm button moves the activity's pager to page
    										// index 2 instead of claiming this order.
    										mOrderHandler.post(new Runnable(){
    											public void run(){
        											if(getActivity() == null) return; // the screen was left meanwhile
        											final AlertDialog.Builder replaceOrderDialog = new AlertDialog.Builder(getActivity());
        											replaceOrderDialog.setTitle(R.string.new_order_restricted);
        											replaceOrderDialog.setNeutralButton(R.string.cancel, null);		
        											replaceOrderDialog.setPositiveButton(R.string.new_order_restricted_confirm, new AlertDialog.OnClickListener(){
        								                public void onClick(DialogInterface dialog, int which){
        								                	// setCurrentItem uses zero-based indices, so 2
        								                	// selects the third page.
        								                	MainActivity.act.mViewPager.setCurrentItem(2);
        								                }
        								            });
        											replaceOrderDialog.show();
        											try {
            											dialog.dismiss();
        											} catch(Exception e) {
        				                				e.printStackTrace();
        				                			}
    											}
    										});
	    								} else if(result.equals("have_current_order")){
    										// Reply for a current order that can be replaced:
    										// confirming sends only user_id to another endpoint on
    										// a new thread, and its reply is ignored.
    										mOrderHandler.post(new Runnable(){
    											public void run(){
        											if(getActivity() == null) return; // the screen was left meanwhile
        											final AlertDialog.Builder replaceOrderDialog = new AlertDialog.Builder(getActivity());
        											replaceOrderDialog.setTitle(R.string.new_order);
        											replaceOrderDialog.setNeutralButton(R.string.cancel, null);		
        											replaceOrderDialog.setPositiveButton(R.string.new_order_confirm, new AlertDialog.OnClickListener(){
        								                public void onClick(DialogInterface dialog, int which){
        								                    //finish current order
        								                    new Thread(new Runnable() {
        								                        public void run() {
        								                            List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
        								                            parameterList.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
        								                            AppCore.getHTTPPostContent("https://dispatch.example/app/finish_order.php", parameterList);
        								                        }
        								                    }).start();
        								                }
        								            });
        											replaceOrderDialog.show();
        											try {
            											dialog.dismiss();
            										} catch(Exception e) {
        				                				e.printStackTrace();
        				                			}
    											}
    										});
	    								}else if(result.equals("order_had_been_taken")){
    										// Another user claimed the order first; the toast uses
    										// the progress dialog's context because that dialog
    										// still exists at this point.
    										mOrderHandler.post(new Runnable(){
    											public void run(){
                                					Toast.makeText(dialog.getContext(), R.string.order_taken_by_other, Toast.LENGTH_SHORT).show();
			    									try {
	    												dialog.dismiss();
	    											} catch(Exception e) {
		    			                				e.printStackTrace();
		    			                			}
    											}
    										});
	    								} else if(!result.equals("fail")) {
    										ObjectMapper mapper = new ObjectMapper();
    					    	            try {
    					    	                // Jackson turns the JSON object into a
    					    	                // LinkedHashMap; a reply that is not valid JSON ends
    					    	                // up in the catch blocks below and only gets a stack
    					    	                // trace.
    					    	                LinkedHashMap<String, Object> resultMap = mapper.readValue(result, LinkedHashMap.class);
    					    	                
    					    					// The view's context is used here, off the UI
    					    					// thread, because getActivity() may already be null
    					    					// by this time.
    					    					SharedPreferences pre = rootView.getContext().getSharedPreferences("com.renbenia.fasttaxi", Context.MODE_PRIVATE);
    					    	                SharedPreferences.Editor editor = pre.edit();
    					    	                // The server's order_id is stored, not the tapped
    					    	                // item's orderId, and commit() writes it before the
    					    	                // callback is posted.
    					    	                editor.putString("order_id", (String) resultMap.get("order_id"));
    					    	                editor.commit();
    					    	                
    					    	                mOrderHandler.post(new Runnable(){
    						    	                public void run(){
		    	                						if(getActivity() == null) return; // the screen was left meanwhile
		    	                						// itemMap is the entry read on the worker thread, so
		    	                						// the activity gets the order that was tapped even
		    	                						// if the list was refreshed in the meantime.
		    	                						mCallBack.orderTaken(itemMap);
		    	                						try {
		    												dialog.dismiss();
		    											} catch(Exception e) {
			    			                				e.printStackTrace();
			    			                			}
    						    	                }
    					    	                   });
    					    	                
    					    	            } catch (JsonParseException e) {
    					    	                 e.printStackTrace();
    					    	            } catch (JsonMappingException e) {
    					    	                e.printStackTrace();
    					    	            } catch (IOException e) {
    					    	            	e.printStackTrace(); 
    					    	            }
	    								}
	    							}
	    					    }
	    					}).start();
    			    		}
    					} catch(Exception e){ 
    						e.printStackTrace();
    					} finally {
    						// Runs once the worker thread has been started or the network check
    						// has failed; a failing dismiss is only logged.
    						try {
								dialog.dismiss();
							} catch(Exception e) {
	                			e.printStackTrace();
	                		}
	    				}
                }
			}
        });
        
        
        // Must exist before onStart, which posts refreshRunnable to this handler.
        mHandler = new Handler(); // onStart starts the refresh
        
        Button refreshButton = (Button) rootView.findViewById(R.id.buttonInputRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Removes the pending periodic run so that a manual refresh does not start a
				// second five-second chain.
				mHandler.removeCallbacks(refreshRunnable);
				refresh();
				
		        mHandler = new Handler();
		        // A manual refresh delays the next automatic one to 3000 ms; after that
		        // refreshRunnable keeps the 5000 ms period.
		        mHandler.postDelayed(refreshRunnable, 3000);
			}
        	
        });
        
        final Button jobSwitchButton = (Button) rootView.findViewById(R.id.buttonWorkSwitch);
        // The initial work state is read from the server only when a user is logged in; otherwise
        // the button keeps its layout text.
        if(AppCore.currentUser!=null){
            new Thread(new Runnable() {
                public void run() {
                    List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
                    parameterList.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
                    parameterList.add(new BasicNameValuePair("action", "read"));
                    // The action read parameter asks for the stored state; the click handler below
                    // sends is_job_started instead to change it.
                    String result = AppCore.getHTTPPostContent("https://dispatch.example/app/job_switch.php", parameterList);
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        LinkedHashMap<String, Object> userItem = mapper.readValue(result, LinkedHashMap.class);
                        if(userItem!=null&&userItem.get("is_job_started")!=null&&AppCore.currentUser!=null){
                        	// The field must come back as a string holding a number, for example
                        	// "1", which sets isJobStarted to 1 and labels the button start_work.
                        	AppCore.currentUser.isJobStarted = Integer.valueOf((String) userItem.get("is_job_started"));
                            mButtonHandler.post(new Runnable() {
                                public void run() {
                                	// The view is looked up again in the posted runnable rather
                                	// than captured from onCreateView.
                                	Button jobSwitchButton = (Button) rootView.findViewById(R.id.buttonWorkSwitch);
                                	if(AppCore.currentUser!=null){
                                		// A value of 0 shows the end_work text and any other value
                                		// shows start_work; setJobSwitchButton and
                                		// setUserVisibleHint use the same mapping.
                                		if(AppCore.currentUser.isJobStarted==0){
                                    		jobSwitchButton.setText(R.string.end_work);
                                    	}else{
                                    		jobSwitchButton.setText(R.string.start_work);
                                    	}                                	
                                	}
                                }
                            });
                        }
                        
                    } catch (JsonParseException e) {
                         e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace(); 
                    }
                }
            }).start();        	
        }
        
        jobSwitchButton.setOnClickListener(
        	new View.OnClickListener(){
	        	public void onClick(View v) {
	        		final Button btn = (Button) v;
	        		if(AppCore.currentUser!=null){
		        		// The branch only picks the dialog title and message; both confirm
		        		// handlers flip the same flag the same way.
		        		if(AppCore.currentUser.isJobStarted==0){											    			
					        AlertDialog.Builder jobDialog = new AlertDialog.Builder(getActivity());
					        jobDialog.setTitle(R.string.end_work_title);
					        jobDialog.setMessage(R.string.end_work_message);
					        jobDialog.setNegativeButton(R.string.cancel, null);
					        jobDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
				            		// Toggles between 0 and 1: 0 becomes 1 (label start_work) and
				            		// any other value becomes 0 (label end_work).
				            		AppCore.currentUser.isJobStarted = AppCore.currentUser.isJobStarted==0?1:0;
				            		if(AppCore.currentUser.isJobStarted==0){
				            			btn.setText(R.string.end_work);
				            		}else{
				            			btn.setText(R.string.start_work);
				            		}
				      	            // The new state is sent in the background after the label has
				      	            // changed, and the reply is ignored, so the UI does not wait
				      	            // for the server.
				      	            new Thread(new Runnable() {
				      	                public void run() {
				      	                    List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				      	                    parameterList.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
				      	                    parameterList.add(new BasicNameValuePair("is_job_started", String.valueOf(AppCore.currentUser.isJobStarted)));
				      	                    AppCore.getHTTPPostContent("https://dispatch.example/app/job_switch.php", parameterList);
				      	                }
				      	            }).start();
								}});
					        jobDialog.show();		        	
		        		}else{
					        AlertDialog.Builder jobDialog = new AlertDialog.Builder(getActivity());
					        jobDialog.setTitle(R.string.start_work_title);
					        jobDialog.setMessage(R.string.start_work_message);
					        jobDialog.setNegativeButton(R.string.cancel, null);
					        // Mirrors the confirm handler above; only the dialog texts differ.
					        jobDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
				            		AppCore.currentUser.isJobStarted = AppCore.currentUser.isJobStarted==0?1:0;
				            		if(AppCore.currentUser.isJobStarted==0){
				            			btn.setText(R.string.end_work);
				            		}else{
				            			btn.setText(R.string.start_work);
				            		}
				      	            new Thread(new Runnable() {
				      	                public void run() {
				      	                    List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				      	                    parameterList.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
				      	                    parameterList.add(new BasicNameValuePair("is_job_started", String.valueOf(AppCore.currentUser.isJobStarted)));
				      	                    AppCore.getHTTPPostContent("https://dispatch.example/app/job_switch.php", parameterList);
				      	                }
				      	            }).start();
								}});
					        jobDialog.show();
		        		}
	        		}
	        	}
	        }
        );

        // Fetches promotion messages with an empty parameter list, one time per view creation.
        new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
                String result = AppCore.getHTTPPostContent("https://dispatch.example/app/promote_push.php", parameterList);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // If parsing fails, nothing is posted and the promotion view keeps its layout
                    // state.
                    final LinkedHashMap<String, Object> item = mapper.readValue(result, LinkedHashMap.class);
                    mPromoteHandler.post(new Runnable() {
                        public void run() {
                        	if(item!=null&&item.get("data")!=null){
                        		// Jackson's default mapping turns a JSON array of objects into an
                        		// ArrayList of LinkedHashMap, which this cast relies on.
                        		ArrayList<LinkedHashMap<String, Object>> eachMessage = (ArrayList<LinkedHashMap<String, Object>>) item.get("data");
                        		
                        		TextView promoteMessage = (TextView) rootView.findViewById(R.id.textViewPromote);
                        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) promoteMessage.getLayoutParams();
                        		
                        		// Only the first message is shown; for example, data
                        		// [{"message":"A"},{"message":"B"}] displays A.
                        		if(eachMessage.size()>0){
                        			promoteMessage.setText((String) eachMessage.get(0).get("message"));
                        			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        			promoteMessage.setLayoutParams(params);
                        		}else{
                        			// An empty list collapses the view to zero height instead of
                        			// hiding it, so RelativeLayout siblings anchored to it stay
                        			// laid out.
                        			params.height = 0;
                        			promoteMessage.setLayoutParams(params);
                        		}
                        	}
                        }
                    });
                    
                } catch (JsonParseException e) {
                     e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace(); 
                }
            }
        }).start();         

        
		return rootView;
	}
	
	/**
	 * Relabels the work button from the shared user state; it does nothing before the view has
	 * been created.
	 */
	public void setJobSwitchButton(){
		if(rootView!=null){
        	Button jobSwitchButton = (Button) rootView.findViewById(R.id.buttonWorkSwitch);
        	if(AppCore.currentUser.isJobStarted==0){
        		jobSwitchButton.setText(R.string.end_work);
        	}else{
        		jobSwitchButton.setText(R.string.start_work);
        	}
        	
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The system may call this before onCreateView, so the view and the user are checked
		// before the label is updated.
		if(rootView!=null){
		    final Button jobSwitchButton = (Button) rootView.findViewById(R.id.buttonWorkSwitch);
		    if(jobSwitchButton!=null&&AppCore.currentUser!=null){
	        	if(AppCore.currentUser.isJobStarted==0){
	        		jobSwitchButton.setText(R.string.end_work);
	        	}else{
	        		jobSwitchButton.setText(R.string.start_work);
	        	}		    	
		    }
		}
	}
	
	/**
	 * Claims an order in two steps: it asks the server whether the user already holds an order,
	 * and only if not does it request a coin deduction for the tapped order.
	 */
	private void performTakeOrderAction(final AdapterView<?> parent, final int position){
        //start a progress dialog
        final ProgressDialog dialog = ProgressDialog.show(parent.getContext(), parent.getResources().getText(R.string.loading), 
        		parent.getResources().getText(R.string.loading_wait), true, true);
        
        // Read before the thread starts, so a later list swap cannot change which order is
        // claimed.
        final LinkedHashMap<String, Object> itemMap = orderArr.get(position);

        
        /*
         * perform server communication
         */
        new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
                parameterList.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
                String result = AppCore.getHTTPPostContent("https://dispatch.example/app/in.php", parameterList);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    LinkedHashMap<String, Object> resultMap = mapper.readValue(result, LinkedHashMap.class);
                    // Stays empty when the status is fail or when no order_id is returned, which
                    // leads to the coin check below.
                    String serverOrderId = "";
                    //if user already has an order, store it's order id
                    if(resultMap.get("status")!=null&&resultMap.get("status").equals("taken")){
                    	//someone has taken this order
    					Toast.makeText(dialog.getContext(), R.string.order_taken_by_other, Toast.LENGTH_SHORT).show();
    					// Returns without a coin request; the finally block still posts another
    					// dismiss.
    					try {
    						dialog.dismiss();
    					} catch(Exception e) {
            				e.printStackTrace();
            			}
    			    	return;
                    }else if(resultMap.get("status")!=null&&resultMap.get("status").equals("fail")){
                    	// A fail status is treated like having no current order.
                    	serverOrderId = "";
                    }else if(resultMap.get("order_id")!=null&&!resultMap.get("order_id").equals("")){
                        serverOrderId = (String) resultMap.get("order_id");
                    }
                    
                    final String serverOrderIdFinal = serverOrderId;
                    // When the server returns an existing order id, that id is saved and the
                    // posted runnable sees a non-empty value, which shows the order_retake_block
                    // toast.
                    if(!serverOrderId.equals("")){
                        SharedPreferences pre = getActivity().getSharedPreferences("com.renbenia.fasttaxi", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pre.edit();
                        editor.putString("order_id", serverOrderId);
                        editor.commit();
                        takeOrderHandler.post(new Runnable() {
                            public void run() {
                                if(serverOrderIdFinal.equals("")) {
                                	mCallBack.orderTaken(itemMap);
                                }else{
                                	Toast.makeText(getActivity(), R.string.order_retake_block, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // The tapped order's id is used for the coin request and is saved only if
                        // that request succeeds.
                        final String newOrderId = (String) itemMap.get("orderId");
                    	/*
                    	 *  if user does not have an order id when taking a new order, check to see if user has enough coins
                    	 */
                        List<NameValuePair> coinRequestParameter = new ArrayList<NameValuePair>();
                        coinRequestParameter.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
                        coinRequestParameter.add(new BasicNameValuePair("action", "out"));
                        coinRequestParameter.add(new BasicNameValuePair("order_id", newOrderId));
                        // The request uses action out with the order id, and only the exact reply
                        // true counts as success.
                        final String coinResult = AppCore.getHTTPPostContent("https://dispatch.example/app/icons.php", coinRequestParameter);
                        
                        takeOrderHandler.post(new Runnable() {
                            public void run() {
                            	// On success the new id is committed before orderTaken is called,
                            	// so the stored id is in place before the activity reacts.
                            	if(coinResult.equals("true")) {
                            	    SharedPreferences pre = getActivity().getSharedPreferences("com.renbenia.fasttaxi", Context.MODE_PRIVATE);
                            	    SharedPreferences.Editor editor = pre.edit();
                                    editor.putString("order_id", newOrderId);
                                    editor.commit();
                            		mCallBack.orderTaken(itemMap);
                            	} else {
                            		// Dismissed before the alert is built; the finally block's
                            		// later dismiss runs inside a try.
                            		dialog.dismiss();
                            		final AlertDialog.Builder noCoinAlertDialog = new AlertDialog.Builder(getActivity());
                            		noCoinAlertDialog.setTitle(R.string.no_enough_coin);
                            		noCoinAlertDialog.setNeutralButton(R.string.ok, null);
                            		noCoinAlertDialog.setPositiveButton(R.string.buy_now, new AlertDialog.OnClickListener(){
        				                public void onClick(DialogInterface dialog, int which){
        				                	String url = "https://dispatch.example/app_purchase.php?user_id=" + AppCore.currentUser.userId;
        				                	Intent i = new Intent(Intent.ACTION_VIEW);
        				                	i.setData(Uri.parse(url));
        				                	startActivity(i);
        				                }
        				            });
                            		noCoinAlertDialog.show();
                            	}
                            }
                        });
                    }
                    
                } catch (JsonParseException e) {
                     e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace(); 
                } finally {
                	// Posted in every case, including parse errors, so the progress dialog is
                	// closed on the UI thread even when no result branch ran.
                	takeOrderHandler.post(new Runnable() {
                        public void run() {
		                	try {
								dialog.dismiss();
							} catch(Exception e) {
		            			e.printStackTrace();
		            		}
                        }
                	});
                }
            }
        }).start();
	}
	
    /**
     * Reposts itself through mHandler, so it keeps running every 5000 ms until onStop or the
     * refresh button removes it.
     */
    private final Runnable refreshRunnable = new Runnable()
    {
        public void run()
        {
        	refresh();
            // Reads mHandler each time, so after the refresh button replaces the handler the chain
            // continues on the new one.
            mHandler.postDelayed(refreshRunnable, 5000);
        }

    }; // runnable for update

	
    /**
     * Opens OrderDetailFragment for the order at the given index, passing its orderId, from and to
     * as string arguments.
     */
    public void onClickAddFragment(int index){

        // Uses the fragment reference stored in onCreateView; calling this before that throws a
        // NullPointerException.
        FragmentManager fm = frag.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment detailFrag = new OrderDetailFragment();
        Bundle arguments = new Bundle();
        LinkedHashMap<String,Object> theOrder = orderArr.get(index);
        arguments.putString("orderId", (String) theOrder.get("orderId"));
        arguments.putString("from", (String) theOrder.get("from"));
        arguments.putString("to", (String) theOrder.get("to"));
        detailFrag.setArguments(arguments);
        // Replaces whatever is in orderListRootLayout, and the back-stack entry lets Back restore
        // the list.
        ft.replace(R.id.orderListRootLayout, detailFrag, "OrderDetailFragment");
        ft.addToBackStack("ORDER_ORDER_DETAIL_TAG");
        ft.commit();
    }
	
	/**
	 * Loads the list on a new thread and replaces orderArr and the adapter's list on the UI
	 * thread; each call starts its own thread, so overlapping calls may post in any order.
	 */
	public void refresh(){
		try{
            new Thread(new Runnable() {
                public void run() {
                	List<NameValuePair> parameter  = new ArrayList<NameValuePair>(); 
                	final User user = AppCore.currentUser; // a logout may clear the shared one meanwhile
                	if(user!=null){
                		// The only request parameter is the user's order district, sent as its
                		// string form.
                		parameter.add(new BasicNameValuePair("order_district",String.valueOf(user.userOrderDistrict)));
                        String result = AppCore.getHTTPPostContent("https://dispatch.example/app/order_list_v2.php", parameter); 
                        ObjectMapper mapper = new ObjectMapper();
                        try {
                            final ArrayList<LinkedHashMap<String, Object>> tmpArr = new ArrayList<LinkedHashMap<String,Object>>();
                            // The reply must be a JSON array; each element comes back as a
                            // LinkedHashMap because of Jackson's default mapping.
                            ArrayList<LinkedHashMap<String, Object>> resultMap = mapper.readValue(result, ArrayList.class);
                            // Renames the server keys to the adapter's keys, for example
                            // {"order_id":"17","order_location_1":"A"} becomes
                            // {"orderId":"17","from":"A"}; a missing key yields a null value.
                            for(LinkedHashMap<String, Object> eachMap : resultMap) {
                                final LinkedHashMap<String, Object> orderMap = new LinkedHashMap<String, Object>();
                                orderMap.put("orderId", eachMap.get("order_id"));
                                orderMap.put("from", eachMap.get("order_location_1"));
                                orderMap.put("to", eachMap.get("order_location_2"));
                                orderMap.put("pass", eachMap.get("order_location_3"));
                                orderMap.put("comment", eachMap.get("poster_comment"));
                                orderMap.put("postUserId", eachMap.get("post_user_id"));
                                orderMap.put("state", eachMap.get("state"));
                                orderMap.put("min_diff", eachMap.get("min_diff"));

                                tmpArr.add(orderMap);
                            }
                            // The new list is built completely off the UI thread and swapped in
                            // with one post, so the adapter never sees a half-filled list.
                            refreshHandler.post(new Runnable() {
                                public void run() {
                                    // orderArr is reassigned to the same list the adapter gets, so
                                    // later position lookups in the click handlers match the
                                    // visible rows.
                                    orderArr = tmpArr;
                                    adapter.setNewList(tmpArr);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            
                        } catch (JsonParseException e) {
                             e.printStackTrace();
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace(); 
                        }
                	}				
                }
            }).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Pairs with onStop, so the list only refreshes itself while the fragment is started.
	 */
	@Override
	public void onStart(){
		super.onStart();
		// (re)start the refresh that onStop stops
		mHandler.postDelayed(refreshRunnable, 3000);
	}
	
	@Override
	public void onStop(){
		// Removing the callback stops the chain, because refreshRunnable only reposts itself when
		// it runs.
		mHandler.removeCallbacks(refreshRunnable);
		super.onStop();
	}
}
