/*
 * Bean filled from the server's JSON. compareTo orders apps by id, so a sorted list runs from the
 * smallest id up, and toString prints the object back as JSON through fastjson.
 */
package com.example.welcomedemo.domain;

import com.alibaba.fastjson.JSON;

/**
 * 应用信息, 由服务器的 json 解析而来; 按 id 从小到大排序
 */
public class AppInfo implements Comparable<AppInfo> {
	private Integer id;
	private String name;
	private String path;
	private String image;
	private String size;
	/** 标签, 用 "," 或 ";" 分隔 */
	private String type;
	private String introduct;
	private String info;
	private String version;
	private int readDown;
	private Double downLoadNum;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIntroduct() {
		return introduct;
	}

	public void setIntroduct(String introduct) {
		this.introduct = introduct;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getReadDown() {
		return readDown;
	}

	public void setReadDown(int readDown) {
		this.readDown = readDown;
	}

	public Double getDownLoadNum() {
		return downLoadNum;
	}

	public void setDownLoadNum(Double downLoadNum) {
		this.downLoadNum = downLoadNum;
	}

	@Override
	public int compareTo(AppInfo another) {
		// Compares through Integer.compareTo, so both ids must be set: a null id on either side
		// throws NullPointerException. With ids 3 and 8 the result is negative, and app 3 sorts
		// first.
		return id.compareTo(another.id);
	}

	@Override
	public String toString() {
		// fastjson serializes the bean through its getters, so a field added without a getter does
		// not appear in this output.
		return JSON.toJSONString(this);
	}
}
