/*
 * Read-only record of a children's garment, with every field set once by the constructor. The
 * getters return the stored objects themselves, so the picture list is shared with whoever built
 * it.
 */
package cn.talsarel.neorecord.story.lyric;

import java.util.List;

/**
 * 童装：名称、品类、适合年龄、描述和图片地址
 */
public class Cgarment {
	private String name;
	private String category;
	private String fit_age;
	private String description;
	private List<String> pic_urls;

	public Cgarment(String name, String category, String fit_age,
			String description, List<String> pic_urls) {
		this.name = name;
		this.category = category;
		this.fit_age = fit_age;
		this.description = description;
		this.pic_urls = pic_urls;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public String getFit_age() {
		return fit_age;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * 调用方把结果强转为 ArrayList，构造时请传入 ArrayList
	 */
	public List<String> getPic_urls() {
		return pic_urls;
	}
}
