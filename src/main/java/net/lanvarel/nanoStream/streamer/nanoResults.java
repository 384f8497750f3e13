package net.lanvarel.nanoStream.streamer;

/**
 * <p/>
 * This class contains the possible result codes of the nanoStream library. All of the used methods are causing a result that may be tested with this class to ensure a correct working process.
 * <p/>
 * Most of the values in this class are quite self explaining. If something remains unclear it may be of use to look into the documentation or contact the support about the problem.
 * <p/>
 * </p>
 */
public class nanoResults {

    /**
     * Codes are grouped by range: 0 is success, 1 to 7 are general failures, the 100s are
     * licensing, the 200s are network and RTMP, and 300 is MP4 recording. Compare against these
     * constants rather than raw numbers.
     */
    public static final int N_OK = 0;                                                   /**< No error occoured, everything is fine*/

    public static final int N_NOT_INITIALIZED = 1;                                      /**< Stream is not initialized.*/

    public static final int N_ALLOCATEDATA_FAILED = 2;                                  /**< Error while allocatinf memory for streamer.*/
    public static final int N_ALLOCATEDATA_FAILED_RTMP = 3;                             /**< Error while allocatinf memory for rtmp stream.*/
    public static final int N_ALLOCATEDATA_FAILED_MP4 = 4;                              /**< Error while allocatinf memory for mp4 stream.*/

    public static final int N_SENDING_DATA_FAILED = 5;                                  /**< Sending data to server failet.*/
    public static final int N_INVALID_ARGUMENT = 6;                                     /**< Some of the provided arguments are invalid and the process cannot be executed.*/

    public static final int N_CAMERA_NOSECOND = 7;                                      /**< No secon∂ (or more) camera(s) available*/

    /**
     * License codes start at 100, which keeps them apart from the general codes. To keep that
     * grouping, new general codes belong below 100.
     */
    public static final int N_LICENSE_INVALID = 100;                                    /**< Supplied license key invalid*/
    public static final int N_LICENSE_INVALID_RTMP = 101;                               /**< Supplied license key invalid for RTMP streaming*/
    public static final int N_LICENSE_INVALID_MP4 = 102;                                /**< Supplied license key invalid for MP4 recording*/
    public static final int N_LICENSE_EXPIRED = 103;                                    /**< Supplied license key valid, but expired*/

    public static final int N_TCP_CONNECT_FAILED = 201;                                 /**< TCP connect to the server failed.*/

    public static final int N_RTMP_HANDSHAKE_FAILED = 202;                              /**< Server shank hands failed.*/
    public static final int N_RTMP_CONNECT_FAILED = 203;                                /**< Connecting to rtmp server failed.*/
    public static final int N_RTMP_AUTH_FAILED = 204;                                   /**< Authentication of login not possible.*/
    public static final int N_RTMP_APP_INVALID = 205;                                   /**< Invalid application part of streaming url.*/

    public static final int N_MP4_INIT_ERROR = 300;                                     /**< Recording MP4 failed.*/


    /**
     * returns the detailed description of the given error code. i.e: GetDescription(2); will return "Memory allocation failed"
     * <p/>
     * Note: this function does not log the error.
     *
     * @param code defined in the nanoResults class.
     * @return matching error description
     * <p/>
     * <p/>
     * <p/>
     * </p>
     */
    public static String GetDescription(int code) {
        // Every branch assigns strResult, the default included, so the method never returns null.
        String strResult;

        // Any code not listed here maps to "Unknown error". That includes negative values and
        // unused slots such as 200.
        switch (code) {
            case N_OK:
                strResult = "Operation completed successfully";
                break;
            case N_NOT_INITIALIZED:
                strResult = "Library not initialized";
                break;
            case N_ALLOCATEDATA_FAILED:
                strResult = "Memory allocation failed";
                break;
            case N_ALLOCATEDATA_FAILED_RTMP:
                strResult = "Memory allocation for RTMP failed";
                break;
            case N_ALLOCATEDATA_FAILED_MP4:
                strResult = "Memory allocation for MP4 failed";
                break;
            case N_SENDING_DATA_FAILED:
                strResult = "Sending data failed";
                break;
            case N_INVALID_ARGUMENT:
                strResult = "Invalid argument in function";
                break;

            case N_CAMERA_NOSECOND:
                strResult = "Device doesn't support a second camera.";
                break;

            case N_LICENSE_INVALID:
                strResult = "License check failed - License invalid";
                break;
            case N_LICENSE_INVALID_RTMP:
                strResult = "License check failed - License invalid for RTMP";
                break;
            case N_LICENSE_INVALID_MP4:
                strResult = "License check failed - License invalid for MP4";
                break;
            case N_LICENSE_EXPIRED:
                strResult = "License check failed - License expired";
                break;
            case N_TCP_CONNECT_FAILED:
                strResult = "TCP connect failed";
                break;
            // Handshake (202) and connect (203) fall through to one text, so the description alone
            // cannot tell them apart. Compare the code itself when that matters.
            case N_RTMP_HANDSHAKE_FAILED:
            case N_RTMP_CONNECT_FAILED:
                strResult = "RTMP connect failed";
                break;
            case N_RTMP_AUTH_FAILED:
                strResult = "RTMP authentication failed";
                break;

            case N_RTMP_APP_INVALID:
                strResult = "Invalid application part of streaming url";
                break;

            case N_MP4_INIT_ERROR:
                strResult = "Faild to init Mp4 Sink";
                break;

            default:
                strResult = "Unknown error";
        }

        return strResult;
    }

}
