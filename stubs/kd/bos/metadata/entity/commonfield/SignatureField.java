// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.SignatureField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.SignatureProp;

public class SignatureField extends Field<SignatureProp> {
}
