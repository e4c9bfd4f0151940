package app.camera2;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import y1.DetectionException;
import y1.DetectionResult;

/**
 * A row of the result list: a resolved result and its thumbnail. The result is parcelled as its
 * response JSON and parsed again when read back.
 */
public class DISItem implements Parcelable {
    public final DetectionResult result;
    public final Bitmap thumbnail;

    public DISItem(DetectionResult result, Bitmap thumbnail) {
        this.result = result;
        this.thumbnail = thumbnail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read side must match this order: the JSON string first, then the bitmap.
        dest.writeString(result.json);
        dest.writeParcelable(thumbnail, flags);
    }

    public static final Creator<DISItem> CREATOR = new Creator<DISItem>() {
        @Override
        public DISItem createFromParcel(Parcel source) {
            try {
                // The JSON is parsed again; a parse failure becomes IllegalStateException, since
                // createFromParcel cannot throw checked exceptions.
                DetectionResult result = new DetectionResult(source.readString());
                return new DISItem(result, source.readParcelable(Bitmap.class.getClassLoader()));
            } catch (DetectionException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public DISItem[] newArray(int size) {
            return new DISItem[size];
        }
    };
}
