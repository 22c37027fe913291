console.info("math module runs once");
export function add(a: number, b: number): number { return a + b; }
export default function twice(x: number): number { return x * 2; }
