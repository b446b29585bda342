package com.ixtezo.imserver.common.message;

import java.io.Serializable;

/**
 * A message body that travels as protobuf and is stored as JSON.
 */
public interface IMessage extends Serializable {

}
