package com.talteto.bigfarmer.photo;

import com.talteto.bigfarmer.model.ImageItem;

import java.util.List;

/**
 * 媒体库实体
 * 
 * @ClassName ImageBucket
 */
public class ImageBucket {
	public int count = 0;// 数量
	public String bucketName;// 实体名称
	public List<ImageItem> imageList; // 包含的图片
}
