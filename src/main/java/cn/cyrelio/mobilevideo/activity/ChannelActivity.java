/*
 * Shows one level of a device tree fetched through KaerController and lets the user open
 * sub-levels, play channels or arm and disarm alarm zones. onCreate shows a blocking progress
 * dialog and starts one worker thread. When the intent carries findStr, the worker calls
 * findNodes; otherwise it calls getNodes(id). It stores the result in nodes and posts message 3 or
 * 2 to handler, which turns each Node into a row map in data on the main thread and builds the
 * list. A login listener posts message 1 when the connection is lost. onDestroy nulls handler, so
 * messages posted later are dropped.
 */
package cn.cyrelio.mobilevideo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.cyrelio.mobilevideo.core.KaerController;
import cn.cyrelio.mobilevideo.entity.Node;
import cn.cyrelio.mobilevideo.service.LoginListener;
import cn.cyrelio.mobilevideo.tools.MyToast;

import com.example.kemobilevideo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelActivity extends BaseActivity {
	/**
	 * data is the adapter's backing list of row maps, keyed "name", "id", "type", "state" and
	 * "img", plus "nodeID", "parentID", "vdotype" and "inforID" for types 10 and 11.
	 */
	ListView list = null;
	List<HashMap<String, Object>> data = null;
	SimpleAdapter adapter = null;
	private TextView tv_title;
	private LoginListener loginListener;
	private Handler handler;
	private ProgressDialog progressDialog;
	/**
	 * The worker thread writes this just before posting its message, and the handler reads it
	 * after the message arrives, so the message queue orders the write before the read.
	 */
	private List<Node> nodes;
	KaerController controller;
	@Override
	protected void onResume() {
		super.onResume();
		if (loginListener != null) {
			controller.registerLoginListener(loginListener);
		}
	}
	/**
	 * Needs setContentView to have run first, as onCreate does, or findViewById finds nothing. The
	 * modify button stays INVISIBLE, so it keeps its space; the find button and name field are
	 * GONE and take none. Only the back button gets the click listener.
	 */
	void InitViews() {
		list = (ListView) findViewById(R.id.lv_device);
		data = new ArrayList<HashMap<String, Object>>();
		tv_title = (TextView) findViewById(R.id.textView_myName);
		Button btn_back = (Button) findViewById(R.id.button_backInLvdevice);
		Button btn_modify = (Button) findViewById(R.id.btn_modifyPwd);
		btn_back.setOnClickListener(listener);
		btn_modify.setVisibility(View.INVISIBLE);
		Button btn_find = (Button) findViewById(R.id.btn_findDevice);
		EditText et_deviceName = (EditText) findViewById(R.id.editText_needFindDeviceName);
		btn_find.setVisibility(View.GONE);
		et_deviceName.setVisibility(View.GONE);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = KaerController.getInstance();
		// The no-argument Handler binds to the looper of the thread that creates it, the main
		// thread here, so handleMessage may touch views.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// onDestroy clears handler; what still arrives then is for a screen that is gone
				if (handler == null) {
					return;
				}
				// Message 1 means the login was lost, 2 means getNodes results are ready and 3
				// means findNodes results are ready; any other code is ignored.
				switch (msg.what) {
				// 多个线程调用,发送此类消息,跳转到登录页面
				case 1:
					// The alert can't be cancelled, so the only way on is its button, which opens
					// LoginActivity.
					controller.logout();
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					new AlertDialog.Builder(ChannelActivity.this)
							.setMessage("与中心连接异常断开，请重新登录！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// This activity is not finished, so it stays on
											// the back stack under LoginActivity.
											ChannelActivity.this.setResult(RESULT_OK);
											Intent intent = new Intent(
													ChannelActivity.this,
													LoginActivity.class);
											startActivity(intent);
										}
									}).setCancelable(false).show();
					break;
				// 网络线程取得子节点后,在本线程更新列表
				case 2:
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Types 1 and 2 get an icon and a state. Type 1 always shows home; type 2
					// shows offline for state 0, online for 1 and no image for 2. Types 10 and 11
					// keep the ids that the click handler needs. Any other type gets only name, id
					// and type.
					for (Node node : nodes) {
						int nodeType = node.getType();
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("name", node.getName());
						// Stored as a String here but unconverted in case 3; the click handler
						// wraps it in String.valueOf, so either form works.
						map.put("id", String.valueOf(node.getId()));
						// Autoboxed to Integer; onItemClick casts it back with (Integer).
						map.put("type", nodeType);
						System.out.println(node.toString());
						if (nodeType == 1 || nodeType == 2) {
							map.put("state", node.getState());
							if (node.getType() == 1) {
								map.put("img", R.drawable.home);
							} else {
								if (node.getState() == 0) {
									map.put("img", R.drawable.offline);
								} else if (node.getState() == 1) {
									map.put("img", R.drawable.online);
								} else if (node.getState() == 2) {
									map.put("img", null);
								}
							}
						} else {
							if (nodeType == 10 || nodeType == 11) {
								map.put("nodeID", node.getNodeID());
								map.put("parentID", node.getParentID());
								map.put("vdotype", node.getVideoType());
								map.put("inforID", node.getInforID());
								System.out.println("case 2 vdotype = " + node.getVideoType());
								if (nodeType == 10) {
									map.put("img", R.drawable.channel);
								} else {
									// For example, a type 11 node whose getAlert() is 1 shows
									// bufang, and any other alert value shows chefang.
									if (node.getAlert() == 1) {
										map.put("img", R.drawable.bufang);
									} else {
										map.put("img", R.drawable.chefang);
									}
								}
							}
						}
						// data is appended to and never cleared here, so each message of this kind
						// adds its rows after any already present.
						data.add(map);
					}
					inflateListview();
					break;
				// 网络线程跟新节点
				case 3:
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Same mapping as case 2, except that "id" keeps getId()'s value unconverted
					// and "state" is put for every type.
					for (Node node : nodes) {
						int nodeType = node.getType();
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("name", node.getName());
						map.put("id", node.getId());
						map.put("type", node.getType());
						map.put("state", node.getState());
						if (nodeType == 1 || nodeType == 2) {
							map.put("state", node.getState());
							if (node.getType() == 1) {
								map.put("img", R.drawable.home);
							} else {
								if (node.getState() == 0) {
									map.put("img", R.drawable.offline);
								} else if (node.getState() == 1) {
									map.put("img", R.drawable.online);
								} else if (node.getState() == 2) {
									map.put("img", null);
								}
							}
						} else {
							if (nodeType == 10 || nodeType == 11) {
								map.put("nodeID", node.getNodeID());
								map.put("parentID", node.getParentID());
								map.put("vdotype", node.getVideoType());
								map.put("inforID", node.getInforID());
								if (nodeType == 10) {
									map.put("img", R.drawable.channel);
								} else {
									if (node.getAlert() == 1) {
										map.put("img", R.drawable.bufang);
									} else {
										map.put("img", R.drawable.chefang);
									}
								}
							}
						}
						data.add(map);
					}
					inflateListview();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		// Posts a message instead of acting directly, so the logout and dialog run on the
		// handler's thread, whatever thread the controller calls this on.
		loginListener = new LoginListener() {
            public void onLoginStatus(int state) {
                // A call made on a thread that has been interrupted is ignored and posts nothing.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // Only LOGIN_LOST triggers message 1; every other state is ignored.
                if (state == KaerController.LOGIN_LOST) {
                    Message msg = new Message();
                    msg.what = 1;
                    post(ChannelActivity.this.handler, msg);
                }
            }
        };
		controller.registerLoginListener(loginListener);
		setContentView(R.layout.lvdevice);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("状态");
		progressDialog.setIcon(R.drawable.tip);
		progressDialog.setMessage("更新设备状态，请稍候！");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		// Stays up until message 1, 2 or 3 dismisses it, or until onDestroy does.
		progressDialog.show();
		InitViews();
		Intent intent = getIntent();
		String channelName = intent.getStringExtra("channelName");
		tv_title.setText(channelName);
		 final String id = intent.getStringExtra("id");
		 final String findStr = intent.getStringExtra("findStr");
		// A search string takes priority; the id extra is only used when findStr is absent.
		if (findStr != null) {
			Thread findNodesThread = new Thread() {
				public void run() {
					nodes = controller.findNodes(findStr);
					Message msg = new Message();
					msg.what = 3;
					post(handler, msg);
				};
			};
			findNodesThread.start();
		} else {
			Thread getNodesThread = new Thread() {
				public void run() {
					nodes = controller.getNodes(id);
					Message msg = new Message();
					msg.what = 2;
					post(handler, msg);
				};
			};
			getNodesThread.start();
		}
	}
	/**
	 * 按键监听 当点击返回键时,结束当前,并向前切换动画
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key with repeat count 0 finishes the screen with the right-push animation; the
		// return passes the key on to Activity as well.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onDestroy() {
		// Dismissing the dialog here keeps its window from outliving the activity.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		list.destroyDrawingCache();
		list = null;
		data.clear();
		data = null;
		adapter = null;
		tv_title = null;
		loginListener = null;
		// With handler null, post returns false and handleMessage's check drops anything already
		// queued.
		handler = null;
		controller = null;
		super.onDestroy();
	}
	/**
	 * Binds each row's "img" to R.id.img and its "name" to R.id.name in the ltdevice layout. A new
	 * adapter is built on each call.
	 */
	private void inflateListview() {
		adapter = new SimpleAdapter(ChannelActivity.this, data,
				R.layout.ltdevice, new String[] { "img", "name" }, new int[] {
						R.id.img, R.id.name });
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				@SuppressWarnings("static-access")
				HashMap<String, Object> map = (HashMap<String, Object>) list
						.getItemAtPosition(position);
				// Type 1 and online type 2 rows open another level of this same activity for the
				// row's id; offline type 2 rows only show a toast. Type 10 opens PlayActivity, and
				// type 11 toggles an alarm zone.
				int type = (Integer) map.get("type");
				if (type == 1) {
					Intent intent = new Intent(ChannelActivity.this,
							ChannelActivity.class);
					intent.putExtra("id", String.valueOf(map.get("id")));
					intent.putExtra("channelName", (String) map.get("name"));
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else if (type == 2) {
					if ((Integer) map.get("state") == 1) {
						Intent intent = new Intent(ChannelActivity.this,
								ChannelActivity.class);
						intent.putExtra("id", String.valueOf(map.get("id")));
						intent.putExtra("channelName", (String) map.get("name"));
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					} else {
						MyToast.show("设备不在线！", ChannelActivity.this);
					}
				} else if (type == 10) {
					Intent intent = new Intent(ChannelActivity.this,
							PlayActivity.class);
					// parentID goes out as "InforID" and inforID as "channelID", which are the
					// names PlayActivity receives.
					intent.putExtra("InforID", String.valueOf(map.get("parentID")));
					intent.putExtra("channelID", String.valueOf(map.get("inforID")));
					System.out.println(">>>>>>>> ChannelActivity  channel clicked parentID= "
							+ map.get("parentID") + ", channelID = " + map.get("inforID"));
					intent.putExtra("vdotype", String.valueOf(map.get("vdotype")));
					intent.putExtra("channelName", (String) map.get("name"));
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				} else if (type == 11) {
					// parentID names the device and nodeID picks one of four zones, 1 to 4, which
					// map to alertStatus indexes 0 to 3. The chosen zone's flag is flipped and the
					// other three are sent unchanged. The first four branches disarm, turning 1
					// into 0 and showing chefang; the last four arm, turning 0 into 1 and showing
					// bufang. For example, nodeID 3 with status {1,0,1,0} calls
					// alertDefence(id,1,0,0,0). Only a result of 0 changes the row icon. A flag
					// that is neither 0 nor 1 matches no branch.
					int InforID = (Integer) map.get("parentID");
					int alertID = (Integer) map.get("nodeID");
					int[] alertStatus = controller.getAlertStatus(InforID);
					if (alertID == 1 && alertStatus[0] == 1) {
						int iResult = controller.alertDefence(InforID, (byte) 0, (byte) alertStatus[1],
								(byte) alertStatus[2], (byte) alertStatus[3]);
						if (iResult == 0) {
							// position indexes data directly. Removing and re-adding at position
							// keeps the row order.
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.chefang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("撤防成功！", ChannelActivity.this);
						}
					} else if (alertID == 2 && alertStatus[1] == 1) {
						int iResult = controller.alertDefence(InforID, (byte) alertStatus[0], (byte) 0,
								(byte) alertStatus[2], (byte) alertStatus[3]);
						if (iResult == 0) {
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.chefang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("撤防成功！", ChannelActivity.this);
						}
					} else if (alertID == 3 && alertStatus[2] == 1) {
						int iResult = controller.alertDefence(InforID, (byte) alertStatus[0],
								(byte) alertStatus[1], (byte) 0, (byte) alertStatus[3]);
						if (iResult == 0) {
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.chefang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("撤防成功！", ChannelActivity.this);
						}
					} else if (alertID == 4 && alertStatus[3] == 1) {
						int iResult = controller.alertDefence(InforID, (byte) alertStatus[0],
								(byte) alertStatus[1], (byte) alertStatus[2], (byte) 0);
						if (iResult == 0) {
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.chefang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("撤防成功！", ChannelActivity.this);
						}
					} else if (alertID == 1 && alertStatus[0] == 0) {
						int iResult = controller.alertDefence(InforID, (byte) 1, (byte) alertStatus[1],
								(byte) alertStatus[2], (byte) alertStatus[3]);
						if (iResult == 0) {
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.bufang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("布防成功！", ChannelActivity.this);
						}
					} else if (alertID == 2 && alertStatus[1] == 0) {
						int iResult = controller.alertDefence(InforID, (byte) alertStatus[0], (byte) 1,
								(byte) alertStatus[2], (byte) alertStatus[3]);
						if (iResult == 0) {
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.bufang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("布防成功！", ChannelActivity.this);
						}
					} else if (alertID == 3 && alertStatus[2] == 0) {
						int iResult = controller.alertDefence(InforID, (byte) alertStatus[0],
								(byte) alertStatus[1], (byte) 1, (byte) alertStatus[3]);
						if (iResult == 0) {
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.bufang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("布防成功！", ChannelActivity.this);
						}
					} else if (alertID == 4 && alertStatus[3] == 0) {
						int iResult = controller.alertDefence(InforID, (byte) alertStatus[0],
								(byte) alertStatus[1], (byte) alertStatus[2], (byte) 1);
						if (iResult == 0) {
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.bufang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("布防成功！", ChannelActivity.this);
						}
					}
				}
			}
		});
	}
	/**
	 * Back leaves with the same right-push animation as the back key.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_backInLvdevice:
				ChannelActivity.this.finish();
				ChannelActivity.this.overridePendingTransition(
						R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.btn_modifyPwd:
				Intent intent = new Intent(ChannelActivity.this,
						ModifyActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up_in,
						R.anim.slide_down_out);
				break;
			}
		}
	};
}
