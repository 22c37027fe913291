// Stand-in for NeoForge's IAttachmentHolder: only what this project calls.
package net.neoforged.neoforge.attachment;

public interface IAttachmentHolder {
    /** The holder's value, created from the type's default on first use. */
    <T> T getData(AttachmentType<T> type);

    <T> T setData(AttachmentType<T> type, T data);

    boolean hasData(AttachmentType<?> type);
}
