/*
 * Shows an order's photo directories in a grid and opens the PhotoType activity for a tapped
 * directory. onCreateView binds an empty list to the adapter and posts the directory request.
 * onSuccess fills list in server order and, for each directory, posts a photo request. Its results
 * are filed into that directory's ImagePosition slots and set the per-directory flags
 * can_upload_new_pos and can_show_reset. A tap runs clickItem on a worker thread, guarded by
 * isClick. onActivityResult either reloads everything or replaces the one entry at pos.
 */
package com.dordebex.JOBOXS.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dordebex.JOBOXS.PhotoType;
import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.adapter.PhotoListViewAdapter;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.ImageEntity;
import com.dordebex.JOBOXS.entity.ImagePosition;
import com.dordebex.JOBOXS.entity.PhotoEntity;
import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of an order's photo directories. Request GETPHOTODIR loads the directories. Each directory
 * then gets its own request GETPHOTOS, with groupID set to that directory's index in list.
 */
public class PhotoFragment extends BaseFragment implements AdapterView.OnItemClickListener, HTTPRequestUtil.HTTPListener {
	private View view;
	private List<PhotoEntity> list;
	private PhotoListViewAdapter adapter;
	private DataBaseHelper helper;
	/**
	 * Set through setFollowID and passed unchanged to PhotoType; it stays the empty string if
	 * never set.
	 */
	private String rising_follower_id;
	/**
	 * Index of the directory handed to PhotoType, or -1 when none is pending; onActivityResult
	 * ignores results while it is -1.
	 */
	private int pos;
	/**
	 * True while a tap is being handled, so further taps are dropped until clickItem resets it.
	 */
	private boolean isClick;
	/**
	 * One flag per directory, indexed like list and allocated when the directory response arrives;
	 * photo results only ever set entries to true.
	 */
	private boolean[] can_upload_new_pos;
	/**
	 * Same indexing as can_upload_new_pos; each entry starts true and photo results can clear it.
	 */
	private boolean[] can_show_reset;
	
	public PhotoFragment() {
		rising_follower_id = "";
		pos = -1;
		isClick = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.photo_listview, container, false);
		helper = new DataBaseHelper(getActivity(), "rising.db");
		GridView photoDir = (GridView) view.findViewById(R.id.photoDir);
		list = new ArrayList<PhotoEntity>();
		// The adapter holds this same list object, so every change to list must be followed by
		// notifyDataSetChanged.
		adapter = new PhotoListViewAdapter(getActivity(), list, 0);
		photoDir.setAdapter(adapter);
		photoDir.setOnItemClickListener(this);
		getPhotoData();
		return view;
	}
	
	/**
	 * A JSONException while building the body is swallowed and no request is sent.
	 */
	private void getPhotoData() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("p_version", Define.P_VERSION);
			jsonObject.put("user_id", Tool.getValue("user_id"));
			jsonObject.put("sessionid", Tool.getValue("sessionid"));
			jsonObject.put("order_num", getArguments().getString("order_num"));
			HTTPRequestUtil.post(Define.getPhotoDir, jsonObject, Define.GETPHOTODIR, 0, 0, this);
		} catch (JSONException e) {
		}
	}

	@Override
	public void onSuccess(int from, int groupID, int childID, JSONObject result) {
		try {
			if (result.getInt("code") == 10) {
				Tool.toast("登录信息已过期，请重新登录");
			} else {
				switch (from) {
				case Define.GETPHOTODIR:
					if (result.getInt("code") == 1) {
						JSONArray array = result.getJSONArray("order_photo_dir_list");
						// The flag arrays are only allocated for a non-empty list; with an empty
						// list the loop below never touches them.
						if (array.length() > 0) {
							can_upload_new_pos = new boolean[array.length()];
							can_show_reset = new boolean[array.length()];
						}
						for (int i = 0; i < array.length(); i++) {
							can_upload_new_pos[i] = false;
							can_show_reset[i] = true;
							PhotoEntity photoEntity = new PhotoEntity();
							photoEntity.parseJSON(photoEntity, array.getJSONObject(i), helper, Tool.getValue("user_id"), getArguments().getString("order_num"));
							list.add(photoEntity);
							adapter.notifyDataSetChanged();
							// Posted after the add so list.get(i) exists; i comes back as groupID
							// in the matching GETPHOTOS response.
							getPhoto(i);
						}
					}
					break;
				case Define.GETPHOTOS:
					// The groupID check drops a response whose directory is no longer in list, for
					// example after a reload cleared it.
					if (result.getInt("code") == 1 && groupID < list.size()) {
						JSONArray array = result.getJSONArray("order_photo_list");
						if (array.length() == 0) {
							// A directory with no photos is always open for new uploads.
							can_upload_new_pos[groupID] = true;
						}
						for (int i = 0; i < array.length(); i++) {
							ImageEntity imageEntity = new ImageEntity();
							imageEntity.parseJSON(imageEntity, array.getJSONObject(i), helper, Tool.getValue("user_id"));
							ImagePosition position = null;
							// Finds the slot whose position equals the photo's photo_position; if
							// none matches, position stays null and the photo is dropped.
							for (int j = 0; j < list.get(groupID).getImages().size(); j++) {
								if (list.get(groupID).getImages().get(j).getPosition().equals(imageEntity.getPhoto_position())) {
									position = list.get(groupID).getImages().get(j);
									break;
								} else {
									position = null;
								}
							}
							if (position != null) {
								// Statuses 0, 1 and 4 go to the front of the slot, 3 goes to the
								// end, and 2 goes to the end except for user type A; other values
								// are dropped. Example: a slot holding [status 3] that receives a
								// status 1 photo becomes [1, 3].
								switch (imageEntity.getPhoto_status()) {
								case 0:
								case 1:
									position.addImageEntity(0, imageEntity);
									break;
								case 2:
									if (!Tool.getValue("user_type").equals("A")) {
										position.addImageEntity(imageEntity);
									}
									break;
								case 3:
									position.addImageEntity(imageEntity);
									break;
								case 4:
									position.addImageEntity(0, imageEntity);
									break;

								default:
									break;
								}
							}
						}
						if (list.get(groupID).getImages().size() > 0) {
							// i only advances when the slot is kept; after a removal the next slot
							// shifts into index i.
							for (int i = 0; i < list.get(groupID).getImages().size();) {
								if (list.get(groupID).getImages().get(i).getImageEntities().size() > 0) {
									// Only the first photo of each slot decides the flags; any
									// first photo whose status is not 1 clears can_show_reset for
									// the directory.
									if (list.get(groupID).getImages().get(i).getImageEntities().get(0).getPhoto_status() == 1) {
										if (groupID < can_show_reset.length) {
											can_show_reset[groupID] = can_show_reset[groupID];
										}
									} else {
										if (groupID < can_show_reset.length) {
											can_show_reset[groupID] = false;
										}
									}
									// Upload is allowed for user types C and D when a first
									// photo's status is negative, and for B when it is above 2 or
									// exactly 0. Example: a status 3 first photo with user type B
									// sets the flag.
									if (list.get(groupID).getImages().get(i).getImageEntities().get(0).getPhoto_status() < 0) {
										if (Tool.getValue("user_type").equals("C") || Tool.getValue("user_type").equals("D")) {
											can_upload_new_pos[groupID] = true;
										}
									} else if (list.get(groupID).getImages().get(i).getImageEntities().get(0).getPhoto_status() > 2) {
										if (Tool.getValue("user_type").equals("B")) {
											can_upload_new_pos[groupID] = true;
										}
									} else {
										if (list.get(groupID).getImages().get(i).getImageEntities().get(0).getPhoto_status() == 0
												&& Tool.getValue("user_type").equals("B")) {
											can_upload_new_pos[groupID] = true;
										}
									}
									i++;
								} else {
									// Empty slots are removed only for user type A and only when
									// the response held photos; otherwise they stay in the grid.
									if (Tool.getValue("user_type").equals("A") && array.length() > 0) {
										list.get(groupID).getImages().remove(i);
									} else {
										i++;
									}
								}
							}
						}
						adapter.notifyDataSetChanged();
					}
					break;

				default:
					break;
				}
			}
		} catch (JSONException e) {
			// A malformed directory response discards any directories already appended from it.
			if (from == Define.GETPHOTODIR) {
				list.clear();
			}
		}
	}

	@Override
	public void onFail(int from, String result) {
		Tool.toast("获取照片失败:" + result);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		if (!isClick) {
			isClick = true;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The worker thread gets a Looper so toasts and handlers created in clickItem
					// have one. loop() then keeps the thread running for them, until clickItem
					// opens the directory and quits it.
					Looper.prepare();
					clickItem(position);
					Looper.loop();
				}
			}).start();
		}
	}

	/**
	 * Runs on the worker thread from onItemClick. User types C and D are refused when the
	 * directory's can_upload_photos is 0, and A and B are refused when every slot is empty. Each
	 * refusal resets isClick and returns. Otherwise the directory and its two flags go to
	 * PhotoType, so the flag arrays must already be allocated.
	 */
	protected void clickItem(int position) {
		if (Tool.getValue("user_type").equals("C") || Tool.getValue("user_type").equals("D")) {
			if (list.get(position).getCan_upload_photos() == 0) {					//为0未到达该步骤,不能上传照片
				Tool.toast("项目还未进行到该步骤");
				isClick = false;
				return;
			}
		}
		if (Tool.getValue("user_type").equals("A") || Tool.getValue("user_type").equals("B")) {		//用户类型A or B
			boolean empty = true;
			for (int i = 0; i < list.get(position).getImages().size(); i++) {
				if (!list.get(position).getImages().get(i).isEmpty()) {
					empty = false;
					break;
				}
			}
			if (empty) {
				Tool.toast("该目录暂无照片");
				isClick = false;
				return;
			}
		}
		pos = position;
		Intent intent = new Intent(getActivity(), PhotoType.class);
		intent.putExtra("PhotoEntity", list.get(position));
		intent.putExtra("order_num", getArguments().getString("order_num"));
		intent.putExtra("rising_follower_id", rising_follower_id);
		intent.putExtra("can_upload_new_pos", can_upload_new_pos[position]);
		intent.putExtra("can_show_reset", can_show_reset[position]);
		startActivityForResult(intent, 111);					//请求照片到类型
		// Ending the worker's loop lets Looper.loop() in run return, so the thread finishes.
		Looper.myLooper().quit();
		isClick = false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are only used for a directory opened from this fragment, tracked through pos.
		if (resultCode == Activity.RESULT_OK && data != null && pos != -1) {
			if (data.getBooleanExtra("commit", false)) {
				// Cleared first because onSuccess for request GETPHOTODIR appends to list.
				list.clear();
				adapter.notifyDataSetChanged();
				getPhotoData();
			} else {
				// Without a commit, only the opened directory is replaced by the returned entity;
				// the flag arrays keep their values.
				list.set(pos, (PhotoEntity) data.getSerializableExtra("photoEntity"));
				adapter.notifyDataSetChanged();
			}
			pos = -1;
		}
	}

	/**
	 * position must be a valid index into list; it is sent as groupID so the response can be
	 * matched to its directory.
	 */
	protected void getPhoto(int position) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("p_version", Define.P_VERSION);
			jsonObject.put("user_id", Tool.getValue("user_id"));
			jsonObject.put("sessionid", Tool.getValue("sessionid"));
			jsonObject.put("order_num", getArguments().getString("order_num"));
			jsonObject.put("step_name", list.get(position).getStep_name());
			jsonObject.put("photo_type_name", list.get(position).getPhoto_type_name());
			HTTPRequestUtil.post(Define.getPhotos, jsonObject, Define.GETPHOTOS, position, 0, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The value is read at the next clickItem, so it has to be set before the user taps a
	 * directory.
	 */
	public void setFollowID(String rising_follower_id) {
		this.rising_follower_id  = rising_follower_id;
	}

	@Override
	public void onDestroyView() {
		HTTPRequestUtil.stop(getActivity());
		super.onDestroyView();
	}
	

}
