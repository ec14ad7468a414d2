// Stand-in for the host platform's property type: a field or entry of an entity, as its metadata declares it.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();
}
