package examples;

import io.netty.buffer.Unpooled;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Plays the game's connection between the two Decimated starts on this machine: a socket carrying frames, each its
 * length and then, in the game's buffer encodings, its kind and what it carries. A mod payload goes as its id and the
 * bytes of the codec registered for it. Frames read wait in [received] for the start's game thread.
 */
final class GameConnection {
	private final Socket socket;
	private final DataOutputStream out;
	final Queue<RegistryFriendlyByteBuf> received = new ConcurrentLinkedQueue<>();
	volatile boolean closed;

	GameConnection(Socket socket) throws IOException {
		this.socket = socket;
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		Thread reader = new Thread(() -> {
			try (var in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
				while (true) {
					// The length prefix is the int that send writes with writeInt. readFully
					// blocks until the whole frame has arrived, so a frame is never queued
					// half-read.
					byte[] frame = new byte[in.readInt()];
					in.readFully(frame);
					received.add(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(frame), RegistryAccess.BUILT_IN));
				}
			} catch (IOException end) {
				closed = true;
			}
		}, "Netty IO");
		// As a daemon, the reader never keeps the JVM alive once the start's own threads end.
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends a frame of [kind], the rest written by [content]. */
	synchronized void send(String kind, Consumer<RegistryFriendlyByteBuf> content) {
		var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
		buf.writeUtf(kind);
		content.accept(buf);
		// The copy holds exactly the readable bytes, so the length written next matches what
		// follows it.
		byte[] bytes = new byte[buf.readableBytes()];
		buf.readBytes(bytes);
		try {
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			// A write failure is not thrown; callers learn of it only through closed.
			closed = true;
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		// Closing the socket also makes the reader's blocking read fail. closed is set here even
		// if close threw.
		closed = true;
	}

	/** Sends [payload] as its id and the bytes of its registered codec. */
	@SuppressWarnings("unchecked")
	<T extends CustomPacketPayload> void send(RegisterPayloadHandlersEvent payloads, T payload) {
		// The lookup runs before anything is written, so an unregistered id throws without sending
		// a partial frame.
		var registration = (PayloadRegistrar.Registration<T>) registration(payloads, payload.type().id());
		send("payload", buf -> {
			buf.writeUtf(payload.type().id().toString());
			((StreamCodec<? super RegistryFriendlyByteBuf, T>) registration.codec()).encode(buf, payload);
		});
	}

	/** The payload a "payload" frame carries, decoded by its registered codec. */
	static CustomPacketPayload payload(RegisterPayloadHandlersEvent payloads, RegistryFriendlyByteBuf frame) {
		// The frame must already be past its kind string. The id read here is the one the payload
		// send wrote.
		return registration(payloads, ResourceLocation.parse(frame.readUtf())).codec().decode(frame);
	}

	/** Hands [payload] to the handler registered for it in that direction ([toServer]). */
	@SuppressWarnings("unchecked")
	static <T extends CustomPacketPayload> void handle(RegisterPayloadHandlersEvent payloads, T payload, boolean toServer, IPayloadContext context) {
		var registration = registration(payloads, payload.type().id());
		// A payload registered for the other direction is dropped without error.
		if (registration.toServer() == toServer) ((IPayloadHandler<T>) registration.handler()).handle(payload, context);
	}

	private static PayloadRegistrar.Registration<?> registration(RegisterPayloadHandlersEvent payloads, ResourceLocation id) {
		for (PayloadRegistrar registrar : payloads.registrars()) {
			// The first registrar holding the id wins.
			if (registrar.registrations().containsKey(id)) return registrar.registrations().get(id);
		}
		throw new IllegalArgumentException("No payload " + id + " is registered");
	}
}
