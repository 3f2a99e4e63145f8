/*
 * Stand-in for Android's NDK media library (libmediandk.so), which Manager's static block loads
 * first. It is empty: nothing in Manager calls into it.
 */
