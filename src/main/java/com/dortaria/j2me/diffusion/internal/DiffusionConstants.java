package com.dortaria.j2me.diffusion.internal;

public class DiffusionConstants {

    public final static byte RECORD_DELIM = 1;

    public final static byte FIELD_DELIM = 2;

    public final static byte MESSAGE_DELIM = 8;

    //Client <--> Server Message Types

    // S2C
    public final static byte TOPIC_LOAD_VALUE = 20;

    // S2C and C2S
    public final static byte DELTA_VALUE = 21;

    // C2S
    public final static byte SUBSCRIBE_VALUE = 22;

    // C2S
    public final static byte UNSUBSCRIBE_VALUE = 23;

    // C2S Server Ping
    public final static byte PING_SERVER_VALUE = 24;

    // S2C Client Ping
    public final static byte PING_CLIENT_VALUE = 25;

    // S2C
    public final static byte ABORT_MESSAGE_VALUE = 28;

    // C2S
    public final static byte PING_RESPONSE_VALUE = 25;

    // C2S
    public final static byte CLOSE_MESSAGE_VALUE = 19;

    // S2C Topic Load requiring acknowledgement
    public final static byte ACK_TOPIC_LOAD_VALUE = 30;

    // S2C Delta requiring acknowledgement
    public final static byte ACK_DELTA_VALUE = 31;

    // C2S Response Acknowledgement Message Type
    public final static byte ACK_RESPONSE_VALUE = 32;

    // Body Message Encoding constants
    public final static byte NONE_ENCODING = 0;

    public final static byte ENCRYPTED_ENCODING = 17;

    public final static byte COMPRESSED_ENCODING = 18;

    public final static byte BASE64_ENCODING = 19;

    public final static byte PROTOCOL_BYTE_VALUE = 35;

    public final static byte RESPONSE_OK_VALUE = 100;

    public final static byte RESPONSE_ABORT_VALUE = 111;

}
