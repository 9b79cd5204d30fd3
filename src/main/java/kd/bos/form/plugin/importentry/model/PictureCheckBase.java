/*
 * Holds one picture to upload as a field key and an image file name, with value equality so that a
 * set or map keeps each pair only once.
 */
package kd.bos.form.plugin.importentry.model;

import java.util.Objects;

/**
 * 待校验上传的一张图片：图片字段与压缩包中的图片文件名。同字段同文件只上传一次。
 */
public class PictureCheckBase {

	private String propName;
	private String imageName;

	public PictureCheckBase() {
	}

	public PictureCheckBase(String propName, String imageName) {
		this.propName = propName;
		this.imageName = imageName;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	/**
	 * Both parts are compared with null allowed, so two instances with null names are equal.
	 * hashCode uses the same two fields, which keeps the pair usable as a hash key.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PictureCheckBase)) {
			return false;
		}
		PictureCheckBase other = (PictureCheckBase) o;
		return Objects.equals(propName, other.propName) && Objects.equals(imageName, other.imageName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(propName, imageName);
	}

	@Override
	public String toString() {
		return propName + ":" + imageName;
	}
}
