import twice, { add as plus } from "./lib/math";
import * as math from "./lib/math";
import { tag } from "shared:tags";

interface Greeting { text: string; count: number }
const greeting: Greeting = { text: "Hello from TypeScript", count: twice(2) };
console.info(`${greeting.text}: ${plus(greeting.count, 1)} ${math.add(1, 1)} ${tag}`);
