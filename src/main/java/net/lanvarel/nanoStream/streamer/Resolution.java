/*
 * A width and height pair that crosses a Parcel as one two-int array. The Parcel constructor reads
 * w then h, the order writeToParcel writes them, so both sides must change together.
 */
package net.lanvarel.nanoStream.streamer;

import android.os.Parcel;
import android.os.Parcelable;

public class Resolution implements Parcelable{
	
	public int w,h;
	
	private Resolution(Parcel in) {
		int[] size = new int[2];
		in.readIntArray(size);
		w = size[0];
		h = size[1];
	}

	public Resolution(int w, int h){
		
		this.w = w;
		this.h = h;
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeIntArray(new int[]{w, h});
	}
	
	 public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		 
         public Resolution createFromParcel(Parcel in) {
             return new Resolution(in);
         }

         public Resolution[] newArray(int size) {
             return new Resolution[size];
         }
     };

}
