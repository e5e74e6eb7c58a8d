/*
 * Holds one step of an order's progress: step name, status, finish time, process name, completion
 * and executability flags, plus supervisor details drawn from the step's form data. parseJSON
 * reads six required keys. Then, unless the user type is A, it scans form_data_list and copies the
 * column_value of each entry whose column_name matches one of four fixed labels. The
 * FormDataEntity list is reached only through getList and setList; parseJSON never touches it.
 */
package com.dordebex.JOBOXS.entity;

import com.dordebex.JOBOXS.util.Tool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	// 工单编号
	private String order_num = "";

	/**
	 * 步骤
	 */
	private String step = "";

	/**
	 * 步骤状态
	 */
	private String status;

	/**
	 * 完成时间
	 */
	private String finishTime = "";

	/**
	 * 施工进度
	 */
	private String process = "";

	/**
	 * 是否完成
	 */
	private int is_completed = 0;

	/**
	 * 是否可以执行0:不可执行 1：可以执行
	 */
	private int can_executed = 0;

	/**
	 * 表单数据
	 */
	private List<FormDataEntity> list;

	/**
	 * 用于记录是否已执行
	 */
	private boolean hasExecute;

	// 监理
	/**
	 * 监理电话
	 */
	private String prog_Phone = "";

	/**
	 * 监理名
	 */
	private String prog_name = "";

	/**
	 * 监理预计完工时间
	 */
	private String prog_comTime = "";

	/**
	 * 进场时间
	 */
	private String prog_time = "";

	/**
	 * Set true only by parseJSON, when form_data_list has entries. It stays false for type A users
	 * and when the array is missing or empty.
	 */
	public boolean isHasExecute() {
		return hasExecute;
	}

	public void setHasExecute(boolean hasExecute) {
		this.hasExecute = hasExecute;
	}

	public String getProg_Phone() {
		return prog_Phone;
	}

	public void setProg_Phone(String prog_Phone) {
		this.prog_Phone = prog_Phone;
	}

	public String getProg_name() {
		return prog_name;
	}

	public void setProg_name(String prog_name) {
		this.prog_name = prog_name;
	}

	public String getProg_comTime() {
		return prog_comTime;
	}

	public void setProg_comTime(String prog_comTime) {
		this.prog_comTime = prog_comTime;
	}

	public String getProg_time() {
		return prog_time;
	}

	public void setProg_time(String prog_time) {
		this.prog_time = prog_time;
	}

	public String getOrder_num() {
		return order_num;
	}

	public void setOrder_num(String order_num) {
		this.order_num = order_num;
	}

	/**
	 * Created on first read, so getList never returns null, even after setList(null).
	 */
	public List<FormDataEntity> getList() {
		if (list == null) {
			list = new ArrayList<FormDataEntity>();
		}
		return list;
	}

	public void setList(List<FormDataEntity> list) {
		this.list = list;
	}

	public int getIs_completed() {
		return is_completed;
	}

	public void setIs_completed(int is_completed) {
		this.is_completed = is_completed;
	}

	public int getCan_executed() {
		return can_executed;
	}

	public void setCan_executed(int can_executed) {
		this.can_executed = can_executed;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(String finishTime) {
		this.finishTime = finishTime;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public void parseJSON(ProcessEntity entity, JSONObject jsonObject)
			throws JSONException {
		// These six keys are required: a missing one throws JSONException to the caller before any
		// form data is read. status has no default, so it is null until set.
		entity.setCan_executed(jsonObject.getInt("can_executed"));
		entity.setFinishTime(jsonObject.getString("finish_time"));
		entity.setIs_completed(jsonObject.getInt("is_completed"));
		entity.setProcess(jsonObject.getString("process_name"));
		entity.setStatus(jsonObject.getString("step_status"));
		entity.setStep(jsonObject.getString("step_name"));
		
		//监理
		if (Tool.getValue("user_type").equals("A")) {
			// Type A stops here, so hasExecute and the four supervisor fields keep their defaults.
			return;
		}
		try {
			JSONArray formDataList = jsonObject.getJSONArray("form_data_list");
			// Any entry at all marks the step as executed, even if none of its labels match below.
			if (formDataList.length() > 0) {
				entity.setHasExecute(true);
			}
			for (int i = 0; i < formDataList.length(); i++) {
				String column_name = formDataList.getJSONObject(i).getString(
						"column_name");
				// Labels are matched exactly; unknown labels are skipped, and a label seen twice
				// keeps the later value. A missing column_name or column_value throws inside the
				// try and is swallowed by the catch, so entries after the failing one are not
				// read, while earlier ones stay applied.
				switch (column_name) {
				// 监理
				case "工程监理":
					entity.setProg_name(formDataList.getJSONObject(i).getString(
							"column_value"));
					break;
				case "监理电话":
					entity.setProg_Phone(formDataList.getJSONObject(i).getString(
							"column_value"));
					break;
				case "预计完工时间":
					entity.setProg_comTime(formDataList.getJSONObject(i).getString(
							"column_value"));
					break;

				case "进场时间":
					entity.setProg_time(formDataList.getJSONObject(i).getString(
							"column_value"));
					break;
				}
			}
		} catch (JSONException e) {
		}

	}
}
